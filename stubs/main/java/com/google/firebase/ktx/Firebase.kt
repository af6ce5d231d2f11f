// Stand-in for Firebase's Kotlin entry object (Firebase's servers can't be had here).
package com.google.firebase.ktx

object Firebase
