package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * Passes a track result on to the activity for the item it was created with.
 */
final class AudioplayerActivity$16 implements TrackRequest.Listener
    {

        @Override
        public final void onResult(TrackResult result)
        {
            AudioplayerActivity.handleTrackResult(activity, item, result);
        }

        @Override
        public final void onError(String errMsg, int errID)
        {
            // Only error ids -3 and -1 store the message. Any other error leaves the activity
            // unchanged.
            if(errID == -3 || errID == -1)
                activity.trackErrorMessage = errMsg;
        }

        final AudioplayerActivity activity;
        final AudioItem item;

        AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
}
