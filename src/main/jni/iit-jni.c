/* iit-jni: the app's native functions. */
#include <jni.h>
