package com.google.firebase.a;

import android.os.Bundle;

/**
 * Stand-in for the analytics library's result callback (not served): ScreenRecorder, ScreenShotter
 * and ResultDispatcher hand record settings and errors to it as named events.
 */
public interface a_2 {

    void a(String event, Bundle params);
}
