package com.lanrimex.lagurockbaratoffline;

import android.os.AsyncTask;

/**
 * A screen's track-info fetch. The screens keep one in a field so that they can cancel it; a
 * cancelled task calls back nobody.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
