package com.wellenix.wisin;

import android.os.AsyncTask;

/**
 * A background lookup of a track's information; the screens keep one to cancel it.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
