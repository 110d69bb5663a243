package android.net.ssl

// okhttp-android asks for this API 37 class; SDK 35 under Robolectric lacks it
class InvalidEchDataException(message: String?) : javax.net.ssl.SSLException(message)
