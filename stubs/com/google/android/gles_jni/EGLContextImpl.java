// GPU stand-in (there is no GPU on the JVM): takes the place of the platform's EGL context, whose
// GL wrapper is native. Found first on the class path, like EGLImpl beside it.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    /** The platform's EGL10 makes its no-context constant through this constructor. */
    public EGLContextImpl(long handle) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
