/* Stand-in for the app's native `keys` library, which is not in the first commit: it would hide the
 * Directions key, which is not recreated. getDirectionKey returns an empty key; the directions
 * stand-in (stubs/googledirection) needs none. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_jp_co_jaldevik_japanguide_tw_ui_tabMap_MapPresenter_getDirectionKey(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "");
}
