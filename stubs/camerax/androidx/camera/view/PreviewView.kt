// Stand-in for androidx.camera.view.PreviewView (CameraX), which the Maven registry here does not
// serve. The camera is a device: this view shows no picture.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
