// Stand-in for the outside QR image service (create-qr-code) that SDGatewayPaymentActivity loads
// the wallets' QR codes from, at the app's qr_image_base_url setting: a page of the SD gateway's
// stand-in (SdGateway), which points its Binance qr_url here too. It answers a PNG of the QR code
// of its "data" parameter at its "size" (e.g. 250x250), drawn with zxing.
package com.zenvorix.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class QrImageService {

    static void handle(HttpExchange exchange) {
        try {
            ShopServer.awaitRelease(exchange);
            Map<String, String> params = ShopServer.parseQuery(exchange.getRequestURI().getRawQuery());
            // A missing size throws here and the exchange is closed unanswered; the public
            // create-qr-code service falls back to a default size.
            int size = Integer.parseInt(params.get("size").split("x")[0]);
            byte[] png = png(params.get("data"), size);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    /** A PNG of the QR code of the text, size pixels square (the shop's two-step QR uses it too). */
    static byte[] png(String text, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
