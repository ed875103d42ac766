package com.calrirex.piano_heroes;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * told of the result on the main thread
     */
    interface DeleteResultListener
    {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    /**
     * delete each path; true when none of them is left
     */
    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            File file = new File(path);
            if (!file.delete() && file.exists())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (listener != null)
            listener.onDeleteResult(result);
    }
}
