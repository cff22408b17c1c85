/*
 * Wraps the Fresco image pipeline behind three entry points: showing a URL in a SimpleDraweeView
 * and reporting the final image's ImageInfo, fetching a decoded Bitmap with optional downscaling,
 * and reading an image that is already on disk from Fresco's file caches. The view path sends the
 * controller's final-image event through FinalImageSizeListener. The bitmap path subscribes
 * BitmapResultCallback to a decoded-image data source on the UI-thread executor. The cache path
 * runs CacheBitmapLoader on a background thread and posts its result back to the main thread.
 * Every path goes through Fresco's global pipeline, so Fresco has to be initialized first.
 */
package com.drarivel.chat.im.events

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.net.Uri
import com.drarivel.chat.utils.thread.ThreadUtils
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File

class ImageLoader {
    companion object ImageLoaderCompanion {
        /**
         * 加载图片到SimpleDraweeView
         */
        fun loadIntoView(
            simpleDraweeView: SimpleDraweeView,
            imageUrl: String,
            onSizeResult: (ImageInfo?) -> Unit
        ) {
            // The listener forwards only onFinalImageSet, so onSizeResult fires once the full
            // image is set. It never fires on failure or for intermediate images.
            val controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(FinalImageSizeListener(onSizeResult))
                .setUri(Uri.parse(imageUrl))
                .build()
            // Setting the controller replaces whatever the view was showing and drives the new
            // request.
            simpleDraweeView.controller = controller
        }

        /**
         * 默认加载 不压缩
         */
        fun loadBitmap(url: String, context: Context, success: (bitmap: Bitmap?) -> Unit) {
            // Zero for both sizes skips the resize branch below. NoOpAction swallows failures, so
            // the caller hears only about results.
            loadBitmapResized(url, context, 0, 0, success, NoOpAction)
        }

        /**
         * Decodes the image at url and shrinks it only when both bounds are given. success gets
         * the bitmap and onFailed runs on error, both on the main thread.
         */
        fun loadBitmapResized(
            url: String,
            context: Context,
            w: Int,
            h: Int,
            success: (bitmap: Bitmap?) -> Unit,
            onFailed: () -> Unit
        ) {
            var builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            // Both bounds must be positive. For example, w=200 with h=0 loads at full decoded
            // size.
            if (w>0 && h>0) {
                builder.setResizeOptions(ResizeOptions(w, h))
            }
            val request = builder.build()
            // BaseBitmapDataSubscriber only guarantees the bitmap while onNewResultImpl runs, so a
            // success callback that keeps it must copy it.
            val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, context)
            // The immediate UI executor runs callbacks inline when already on the main thread and
            // posts them there otherwise.
            dataSource.subscribe(BitmapResultCallback(onFailed,success),
                UiThreadImmediateExecutorService.getInstance())
        }

        /**
         * 获取图片宽高后回调
         */
        private class FinalImageSizeListener(
            private val onSizeResult: (ImageInfo?) -> Unit
        ) : ControllerListener<ImageInfo> {
            override fun onSubmit(id: String?, callerContext: Any?) {}

            override fun onFailure(id: String?, throwable: Throwable?) {}

            override fun onRelease(id: String?) {}

            override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {}

            override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {}

            /**
             * imageInfo may be null and is passed to onSizeResult unchanged.
             */
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                // 图片加载完成时，获取尺寸信息并回调
                onSizeResult(imageInfo)
            }
        }

        //无操作的回调
        private object NoOpAction : () -> Unit {
            /**
             * A stateless singleton that serves as the default failure callback.
             */
            override fun invoke() {}
        }

        private class BitmapResultCallback(
            private val onFailed: () -> Unit,
            private val success: (bitmap: Bitmap?) -> Unit
        ) : BaseBitmapDataSubscriber() {
            /**
             * The bitmap is forwarded as supplied, null included, so success has to cope with
             * null.
             */
            override fun onNewResultImpl(bitmap: Bitmap?) {
                success(bitmap)
            }

            /**
             * The failure cause held by dataSource is dropped, and onFailed gets no details.
             */
            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage?>?>) {
                onFailed()
            }
        }

        /**
         * Looks only at what Fresco has already written to its disk caches and never fetches. The
         * result is decoded at full size and delivered to onResult on the main thread.
         */
        fun loadBitmapFromCache(
            imageUrl: String,
            context: Context,
            onResult: (bitmap: Bitmap?) -> Unit
        ) {
            ThreadUtils.runInBackground(
                CacheBitmapLoader(imageUrl, context, onResult)
            )
        }

        private class CacheBitmapLoader(
            private val imageUrl: String,
            private val context: Context,
            private val onResult: (bitmap: Bitmap?) -> Unit
        ) : Runnable {
            override fun run() {
                // The request uses default options, so the encoded cache key depends only on the
                // URL. An entry stored for the same source URI is found.
                val imageRequest: ImageRequest =
                    ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()
                var file: File? = null
                val cacheKey =
                    DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(
                        imageRequest,
                        context
                    )
                // The main cache is checked first and the small-image cache only when the main one
                // lacks the key. A null key leaves file null, which ends in onResult(null).
                if (cacheKey != null) {
                    if (ImagePipelineFactory.getInstance().mainFileCache.hasKey(cacheKey)) {
                        // The resource is cast to FileBinaryResource to reach its backing File. A
                        // null resource leaves file null.
                        file = (ImagePipelineFactory.getInstance().mainFileCache.getResource(
                            cacheKey
                        ) as FileBinaryResource?)?.file
                    } else if (ImagePipelineFactory.getInstance().smallImageFileCache.hasKey(
                            cacheKey
                        )
                    ) {
                        file = (ImagePipelineFactory.getInstance().smallImageFileCache.getResource(
                            cacheKey
                        ) as FileBinaryResource?)?.file
                    }
                }

                // The entry or its file can vanish between the lookup and this check. onResult is always called
                // once on the main thread, with null when nothing usable was found.
                if (file != null && file.exists()) {
                    // Decoding runs on this background thread with no sampling. decodeFile yields
                    // null for an unreadable image, and that null is passed on.
                    val bitmap: Bitmap? = BitmapFactory.decodeFile(file.absolutePath)
                    ThreadUtils.runOnMainThread( Runnable{
                        onResult(bitmap)
                    })
                } else {
                    ThreadUtils.runOnMainThread(Runnable {
                        onResult(null)
                    })
                }
            }
        }
    }
}
