// GPU stand-in (there is no GPU under Robolectric): a Robolectric shadow of GLES10 that reports as
// GL_RENDERER the name the system property "gpu.renderer" gives. Registered in
// robolectric.properties.
package gpu;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGLES10 {

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES10.GL_RENDERER ? System.getProperty("gpu.renderer", "") : null;
    }
}
