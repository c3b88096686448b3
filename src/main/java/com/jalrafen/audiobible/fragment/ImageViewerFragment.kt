/*
 * Shows an image file in a zoomable view, with a description text. The file path and the
 * description arrive as Bundle strings under IMAGE_FILE and IMAGE_DESCRIPTION. The layout is
 * inflated in onCreateView and filled in onViewCreated.
 */
package com.jalrafen.audiobible.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.widget.ZoomableImageView

class ImageViewerFragment : Fragment() {

    companion object {
        const val IMAGE_FILE = "imageFile"
        const val IMAGE_DESCRIPTION = "imageDescription"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get the arguments
        val imageFile = arguments?.getString(IMAGE_FILE)
        val imageDescription = arguments?.getString(IMAGE_DESCRIPTION)

        // With no path argument, or a path whose file does not exist, the inflated layout is left
        // as it is, and the description is not set either.
        imageFile?.let {
            if (!FileUtils.exists(it)) {
                return
            }

            // Load the image file into the ZoomableImageView
            val imageView = view.findViewById<ZoomableImageView>(R.id.image_viewer_image_view)
            // decodeFile returns null when the file can't be decoded, and that null is passed to
            // the image view as it is.
            val bitmap = BitmapFactory.decodeFile(it)
            imageView.setImageBitmap(bitmap)

            // Set the description text
            val descriptionTextView = view.findViewById<TextView>(R.id.image_viewer_description_text_view)
            descriptionTextView.text = imageDescription
        }
    }
}
