package com.mivorio.dev540217.app741831;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener whether it is gone.
 */
class DeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteListener listener;

    DeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
