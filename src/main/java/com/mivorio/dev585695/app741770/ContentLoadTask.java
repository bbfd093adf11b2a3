package com.mivorio.dev585695.app741770;

import android.os.AsyncTask;

/** A background lookup of a track's information; its result goes to the task's callback. */
public abstract class ContentLoadTask<P> extends AsyncTask<P, Void, Object>
{
}
