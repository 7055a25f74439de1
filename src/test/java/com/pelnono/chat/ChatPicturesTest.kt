/*
 * Checks where chat pictures end up. MediaStoreStandIn is registered for the MediaStore authority
 * before each test so that Gallery albums can be listed. One test has the view model run a ComfyUI
 * workflow on ComfyStandIn, set up as the desktop PC with key pc-code, and expects the reply to
 * get a 64-pixel-wide picture and Ember Created to get one file. The other test attaches a PNG
 * through a FileProvider Uri and expects it on the sent user message and in Ember Uploads.
 */
package com.pelnono.chat

import android.app.Application
import android.provider.MediaStore
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ChatPicturesTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val comfy = ComfyStandIn("pc-code")

    @Before fun mediaStore() { Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY) }
    @After fun stop() = comfy.close()

    @Test
    fun aPictureMadeForAChatLandsInTheReplyAndInEmberCreated() {
        val vm = ChatViewModel(app)
        vm.settings.desktopUrl = comfy.url
        vm.settings.setKey(Provider.DESKTOP, "pc-code")
        vm.settings.learnPc(comfy.url, "Studio", "Ember CLI", null)
        // The workflow asks for a 64 by 48 image. The width check below ties the reply's picture
        // to this request.
        val api = JSONObject("""{"5":{"class_type":"EmptyLatentImage","inputs":{"width":64,"height":48,"batch_size":1}},
            "9":{"class_type":"SaveImage","inputs":{"filename_prefix":"EmberMedia","images":["8",0]}}}""")
        vm.pictureFrom(PictureRequest("ComfyUI", "a red fox", "ComfyUI", api))
        val reply = vm.messages.last()
        // An empty status marks the picture as done.
        untilOnMainLooper("the picture") { reply.status.isEmpty() }
        assertEquals(64, reply.attachments.single().preview.width)
        untilOnMainLooper("Ember Created") { Gallery.list(app, "Ember Created").size == 1 }
    }

    @Test
    fun aPickedPhotoBecomesAnAttachmentOfTheNextMessageAndGoesToEmberUploads() {
        val vm = ChatViewModel(app)
        val photo = File(app.cacheDir, "camera/photo.png").apply { parentFile!!.mkdirs() }
        ImageIO.write(BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", photo)
        vm.attach(FileProvider.getUriForFile(app, app.packageName + ".files", photo))
        // attach reads the photo in the background, so the test waits before sending.
        untilOnMainLooper("the photo") { vm.pending.size == 1 }
        vm.send("what's this?")
        assertEquals(1, vm.messages.last { it.role == "user" }.attachments.size)
        untilOnMainLooper("Ember Uploads") { Gallery.list(app, "Ember Uploads").size == 1 }
    }
}
