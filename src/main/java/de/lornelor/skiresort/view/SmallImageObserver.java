/*
 * Keeps an ImageView passed in at construction and takes ImageWorker's image-received and
 * image-failed callbacks; both callbacks have empty bodies, so neither reacts.
 */
package de.lornelor.skiresort.view;

import android.graphics.Bitmap;
import android.widget.ImageView;

import de.lornelor.skiresort.view.common.gallery.ImageWorker;

class SmallImageObserver implements ImageWorker.ImageWorkerObserver
{
    ImageView bildImageView;
    public SmallImageObserver(ImageView bildImageView)
    {
        this.bildImageView=bildImageView;

    }

    @Override
    public void imageReceived(ImageView receiverImageView, Bitmap bitmap)
    {
    }

    @Override
    public void imageFailed(ImageView receiverImageView)
    {
    }
}
