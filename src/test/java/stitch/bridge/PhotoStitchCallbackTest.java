/*
 * Checks how PhotoStitchCallback builds the single reply it sends through a MethodChannel.Result.
 * The callback is fed photos one by one and then the end call. The recording Result then shows one
 * entry: either the JSON payload string or an error code. The pairs are ordered by photo index,
 * while image metadata keeps arrival order.
 */
package stitch.bridge;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoStitchCallbackTest {
    /**
     * Everything the callback answered, in order, so a test can check that exactly one reply was
     * sent.
     */
    private final List<Object> sent = new ArrayList<>();
    private final PhotoStitchCallback callback = new PhotoStitchCallback(new MethodChannel.Result() {
        public void success(Object result) {
            sent.add(result);
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            sent.add(errorCode);
        }

        public void notImplemented() {
            sent.add("notImplemented");
        }
    });

    @Test
    public void pairsFollowThePhotoIndexWhateverTheArrivalOrder() throws Exception {
        callback.takeSinglePhotoCallback("/p/2.jpg", 2, "b", "{\"n\":2}");
        callback.takeSinglePhotoCallback("/p/1.jpg", 1, "a", "{\"n\":1}");
        callback.takeSinglePhotoCallback("/p/3.jpg", 3, "c", "{\"n\":3}");
        callback.endTakePhotoCallback("/p/s.jpg", new JSONObject());
        JSONObject payload = new JSONObject((String) sent.get(0));
        // Photo 1's pair is dropped, since the first photo pairs with nothing; photos 2 and 3 give
        // the pairs in index order although photo 2 arrived first.
        assertEquals("[{\"n\":2},{\"n\":3}]", payload.getJSONObject("stitchingInfo").getJSONArray("pair").toString());
        // The metadata list follows arrival order, so its first entry is photo 2.
        assertEquals(2, payload.getJSONArray("imagesMetaData").getJSONObject(0).getJSONArray("imageIndex").getInt(0));
    }

    @Test
    public void aPairThatIsNotJsonAnswersAnError() {
        // An empty pair string on photo 1 is ignored, but on photo 2 it must be JSON.
        callback.takeSinglePhotoCallback("/p/1.jpg", 1, "a", "");
        callback.takeSinglePhotoCallback("/p/2.jpg", 2, "b", "");
        callback.endTakePhotoCallback("/p/s.jpg", new JSONObject());
        // Only the error code is sent, with no success payload before or after it.
        assertEquals(Collections.singletonList("INVALID_RESULT"), sent);
    }
}
