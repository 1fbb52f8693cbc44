package material.manele.manele.dutacristian;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows. The screen keeps the running one
 * so it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
