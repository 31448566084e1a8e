package com.evrovan.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * img04.images.example: book covers. Each catalogue book's imgUrl path (/covers/N.png) and the
 * thumbnail URL that ShelfTable builds from a book's id (/v2/thumb/resize/w/W/h/H?name=ID.jpg)
 * give a small solid-colour PNG drawn for that book (the cover path ending in .gif gives an
 * animated GIF, see gif); /covers/broken.png gives a body that is not an image; any other path is
 * a 404.
 */
class ImagesHost implements StubServer.Host {

    private static final int COVER_WIDTH = 60;
    private static final int COVER_HEIGHT = 80;
    private static final String GIF_IMAGE_METADATA = "javax_imageio_gif_image_1.0";
    private static final Pattern THUMB = Pattern.compile("/v2/thumb/resize/w/(\\d+)/h/(\\d+)");

    @Override
    public void handle(StubServer.Request request) throws Exception {
        JSONArray books = new JSONObject(StubServer.data("catalogue.json")).getJSONArray("books");
        if (request.path.equals("/covers/broken.png")) {
            request.send(200, "image/png", "this cover is not an image");
            return;
        }
        Matcher thumb = THUMB.matcher(request.path);
        String name = request.params.getOrDefault("name", "");
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            String cover = new URI(book.getString("imgUrl")).getPath();
            if (cover.equals(request.path)) {
                request.send(200, "image/png", image("png", COVER_WIDTH, COVER_HEIGHT, i + 1));
                return;
            }
            if (cover.replaceFirst("\\.png$", ".gif").equals(request.path)) {
                request.send(200, "image/gif", gif(COVER_WIDTH, COVER_HEIGHT, i + 1));
                return;
            }
            String[] ids = book.getString("extraData").split(",");
            if (thumb.matches() && ids.length == 2 && name.equals(ids[1] + ".jpg")) {
                request.send(200, "image/png", image("png", Integer.parseInt(thumb.group(1)),
                        Integer.parseInt(thumb.group(2)), i + 1));
                return;
            }
        }
        request.notFound();
    }

    /** Book n's cover in one colour, whose hue goes round the colour wheel with n. */
    private static byte[] image(String format, int width, int height, int n) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(solid(width, height, n), format, out);
        return out.toByteArray();
    }

    /** A GIF of four frames in the colours of books n to n + 3; frame f shows for (f + 1) tenths of a second. */
    private static byte[] gif(int width, int height, int n) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream stream = ImageIO.createImageOutputStream(out);
        writer.setOutput(stream);
        writer.prepareWriteSequence(null);
        for (int f = 0; f < 4; f++) {
            BufferedImage frame = solid(width, height, n + f);
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(frame), null);
            IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            control.setAttribute("delayTime", String.valueOf(10 * (f + 1)));
            control.setAttribute("transparentColorIndex", "0");
            IIOMetadataNode root = new IIOMetadataNode(GIF_IMAGE_METADATA);
            root.appendChild(control);
            metadata.mergeTree(GIF_IMAGE_METADATA, root);
            writer.writeToSequence(new IIOImage(frame, null, metadata), null);
        }
        writer.endWriteSequence();
        stream.close();
        return out.toByteArray();
    }

    private static BufferedImage solid(int width, int height, int n) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int colour = java.awt.Color.HSBtoRGB(n / 10f, 0.6f, 0.9f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colour);
            }
        }
        return image;
    }
}
