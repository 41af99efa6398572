// Part of the shop's server stand-in (see ShopServer): the captcha that registration and the
// password reset show. A random code is drawn into a PNG by the JDK (headless AWT), and the code is
// remembered in the server's state under the session's key (data.captchas: key -> code), so only
// the right answer passes.
package com.zenvorix.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Base64;

import javax.imageio.ImageIO;

public final class Captcha {

    // No 0/O or 1/I: the answer is typed from a noisy picture.
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        // The server runs without a display.
        System.setProperty("java.awt.headless", "true");
    }

    private Captcha() {
    }

    /** A new code for the key, remembered in the state; answers the picture as base64 PNG. */
    public static String issue(ShopServer server, String key) throws Exception {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            code.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        if (!server.data.has("captchas")) {
            server.data.put("captchas", new JSONObject());
        }
        server.data.getJSONObject("captchas").put(key, code.toString());
        return Base64.getEncoder().encodeToString(draw(code.toString()));
    }

    /** True when a code is remembered for the key, i.e. the session is open. */
    public static boolean open(ShopServer server, String key) throws JSONException {
        JSONObject captchas = server.data.optJSONObject("captchas");
        return captchas != null && captchas.has(key);
    }

    /** True for the key's code, in either letter case. */
    public static boolean matches(ShopServer server, String key, String answer) throws JSONException {
        return open(server, key)
                && server.data.getJSONObject("captchas").getString(key).equalsIgnoreCase(answer.trim());
    }

    /** The session is spent: its code no longer passes. */
    public static void forget(ShopServer server, String key) throws JSONException {
        JSONObject captchas = server.data.optJSONObject("captchas");
        if (captchas != null) {
            captchas.remove(key);
        }
    }

    private static byte[] draw(String code) throws Exception {
        BufferedImage image = new BufferedImage(180, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF1F4FA));
        g.fillRect(0, 0, 180, 60);
        // Crossing lines make the picture harder to read by machine than by eye.
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(120 + RANDOM.nextInt(100), 120 + RANDOM.nextInt(100), 160));
            g.drawLine(RANDOM.nextInt(180), RANDOM.nextInt(60), RANDOM.nextInt(180), RANDOM.nextInt(60));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        for (int i = 0; i < code.length(); i++) {
            double angle = (RANDOM.nextDouble() - 0.5) * 0.6;
            int x = 16 + i * 31;
            g.setColor(new Color(RANDOM.nextInt(80), RANDOM.nextInt(80), 60 + RANDOM.nextInt(100)));
            g.rotate(angle, x + 10, 32);
            g.drawString(String.valueOf(code.charAt(i)), x, 44);
            g.rotate(-angle, x + 10, 32);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
