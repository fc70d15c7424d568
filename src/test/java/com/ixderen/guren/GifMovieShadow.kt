package com.ixderen.guren

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Movie
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric has no native GIF decoder behind android.graphics.Movie; this shadow of the host
 * class decodes the GIF with javax.imageio so that the widget's frame extraction runs.
 */
@Implements(Movie::class)
class GifMovieShadow {
    private var frames: List<BufferedImage> = emptyList()
    private var delays: List<Int> = emptyList()
    private var time = 0

    companion object {
        @JvmStatic
        @Implementation
        fun decodeByteArray(data: ByteArray, offset: Int, length: Int): Movie? {
            val reader = ImageIO.getImageReadersByFormatName("gif").next()
            reader.input = ImageIO.createImageInputStream(data.inputStream(offset, length))
            val count = reader.getNumImages(true)
            if (count == 0) return null
            val movie = ReflectionHelpers.callConstructor(Movie::class.java, ClassParameter.from(Long::class.javaPrimitiveType, 1L))
            Shadow.extract<GifMovieShadow>(movie).apply {
                frames = List(count) { reader.read(it) }
                delays = List(count) {
                    val tree = reader.getImageMetadata(it).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode
                    (tree.getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode)
                        .getAttribute("delayTime").toInt() * 10
                }
            }
            return movie
        }
    }

    @Implementation
    fun width() = frames[0].width

    @Implementation
    fun height() = frames[0].height

    @Implementation
    fun duration() = delays.sum()

    @Implementation
    fun setTime(ms: Int): Boolean {
        time = ms
        return true
    }

    @Implementation
    fun draw(canvas: Canvas, x: Float, y: Float) {
        var index = 0
        var start = 0
        while (index < frames.size - 1 && time >= start + delays[index]) start += delays[index++]
        val frame = frames[index]
        val pixels = frame.getRGB(0, 0, frame.width, frame.height, null, 0, frame.width)
        canvas.drawBitmap(Bitmap.createBitmap(pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888), x, y, null)
    }
}
