package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Stand-in for SDL3's Java layer (org.libsdl.app.SDLActivity of SDL's android-project, with the
 * keepFullscreen() patch this project expects), cut down to what the project calls or overrides.
 * It loads getLibraries() in order, lays out mLayout with the game surface mSurface at index 0,
 * and on the first resume runs the last library's SDL_main with getArguments() on the SDL thread,
 * through the SDL library stand-in (libSDL3.so).
 */
public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;
    protected static SurfaceView mSurface;
    protected static Thread mSDLThread;

    /** Loaded in this order; the last one holds SDL_main. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    /** The command line SDL_main gets after its argv[0]; called on the SDL thread. */
    protected String[] getArguments() {
        return new String[0];
    }

    /** True keeps the window fullscreen whatever style the game asks for. */
    protected boolean keepFullscreen() {
        return false;
    }

    /** Runs [function] of the already loaded [library] with "SDL_app" and [arguments] as argv. */
    static native int nativeRunMain(String library, String function, Object arguments);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each activity starts a fresh SDL, as stock SDL's initialize() does.
        mSDLThread = null;
        for (String lib : getLibraries()) System.loadLibrary(lib);
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
        if (keepFullscreen()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SDL_main starts once the activity is first resumed.
        if (mSDLThread == null) {
            String[] libraries = getLibraries();
            String main = System.mapLibraryName(libraries[libraries.length - 1]);
            mSDLThread = new Thread(() -> nativeRunMain(main, "SDL_main", getArguments()), "SDLThread");
            mSDLThread.start();
        }
    }
}
