/*
 * Receives DratelorCamera capture events for one stitching session and turns them into a single
 * reply on a Flutter MethodChannel.Result. Each photo event adds a record to records, which is
 * kept sorted by index, and a JSON description to imageInfos, which stays in arrival order; both
 * carry the instance's taskId. When capture ends, the image metadata and the stitching info are
 * joined into one JSON string and sent as success, and a parse failure sends INVALID_RESULT
 * instead. A failure at start-up sends UNAVAILABLE.
 */
package stitch.bridge

import android.util.Log

import com.dratelor.retail.stitch.StitchingCameraCallback

import io.flutter.plugin.common.MethodChannel

import java.util.ArrayList
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance per capture session. It collects a record for each photo and sends one JSON payload
 * when capture ends, or an error when the camera fails to start or the result can't be built. If
 * result is null, nothing is sent.
 */
class PhotoStitchCallback(private val result: MethodChannel.Result?) :
    StitchingCameraCallback() {
    private val taskId: Int
    private val sessionId: String
    private val records = ArrayList<Array<Any>>()
    private val imageInfos = ArrayList<JSONObject>()
    private val logTag = "dratelorAndroidTag"

    init {
        // A random integer from 0 to 99999, attached to every record of this session; nothing here
        // makes it unique across sessions.
        taskId = (Math.random() * 100000).toInt()
        sessionId = UUID.randomUUID().toString()
    }


    override fun delPhotoCallback(imagePath: String) {
        super.delPhotoCallback(imagePath)
        Log.d(logTag, "delete:$imagePath")
    }

    override fun endTakePhotoCallback(stitchingPath: String, stitchingInfo: JSONObject) {
        super.endTakePhotoCallback(stitchingPath, stitchingInfo)
        Log.d(logTag, "end:$stitchingInfo:$sessionId:$stitchingPath")

        try {
            val jsonObject = JSONObject()
            jsonObject.put("imagesMetaData", JSONArray(imageInfos))
            // A missing stitchingInfoVersion counts as 0, so only an explicit 1 takes the path
            // that parses the "info" string.
            val version = if (stitchingInfo.has("stitchingInfoVersion")) {
                stitchingInfo.getInt("stitchingInfoVersion")
            } else {
                0
            }
            if (version == 1) {
                jsonObject.put("stitchingInfo", JSONObject(stitchingInfo.getString("info")))
            } else {
                val array = JSONArray()
                val size = records.size
                // The loop starts at 1, so the record with the lowest index is left out: with
                // records at indices 0, 1 and 2 the array holds the pair strings of 1 and 2. Each
                // pair string must parse as a JSON object, or the whole reply becomes
                // INVALID_RESULT.
                for (i in 1 until size) {
                    array.put(JSONObject(records[i][3].toString()))
                }
                stitchingInfo.put("pair", array)
                jsonObject.put("stitchingInfo", stitchingInfo)
            }

            val payload = jsonObject.toString()
            Log.d(logTag, payload)
            result?.success(payload)
        } catch (e: JSONException) {
            e.printStackTrace()
            result?.error("INVALID_RESULT", e.message, null)
        }
    }

    override fun initFailCallback(message: String) {
        super.initFailCallback(message)
        result?.error("UNAVAILABLE", message, null)
    }

    override fun logCallback(tag: String, message: String) {
        super.logCallback(tag, message)
        Log.v(tag, message)
    }

    override fun takeSinglePhotoCallback(
        imagePath: String,
        index: Int,
        imageId: String,
        pair: String,
    ) {
        super.takeSinglePhotoCallback(imagePath, index, imageId, pair)
        Log.d(logTag, index.toString() + ":" + imagePath + ",(" + imageId + ")=" + pair)
        records.add(arrayOf(imagePath, index, imageId, pair, taskId))
        val comparator = compareBy<Array<Any>>({ getImageIndex(it) })
        records.sortWith(comparator)
        val imageJsonObject = JSONObject()
        // append wraps each value in a JSONArray, so every key holds a one-element array such as
        // [2] rather than 2.
        imageJsonObject.append("imageIndex", index)
        imageJsonObject.append("imagePath", imagePath)
        imageJsonObject.append("imageId", imageId)
        imageJsonObject.append("pair", pair)
        imageJsonObject.append("taskId", taskId)
        imageInfos.add(imageJsonObject)
    }

    companion object {
        private fun getImageIndex(arr: Array<Any>): Int {
            return arr[1] as Int
        }
    }
}
