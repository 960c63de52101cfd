// Stand-in for the file service's data: the users, folders and files every stand-in answer is computed from.
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Catalog {

    /** File name extension: mime type, category id (0 = none), link segment, minimum size, size span. */
    static final String[] TYPES = {
            "mp3|audio/mpeg|1|mp3|300000|400000", "ogg|audio/ogg|1|mp3|200000|300000",
            "wav|audio/x-wav|1|mp3|400000|300000", "mp4|video/mp4|2|video|1000000|1500000",
            "3gp|video/3gpp|2|video|300000|300000", "jpg|image/jpeg|3|photo|0|0", "png|image/png|3|photo|0|0",
            "gif|image/gif|3|photo|0|0", "zip|application/zip|4|zip|100000|800000",
            "rar|application/x-rar-compressed|4|rar|100000|500000", "txt|text/plain|5|document|1000|8000",
            "pdf|application/pdf|5|document|20000|200000", "doc|application/msword|5|document|20000|100000",
            "epub|application/epub+zip|5|document|50000|200000", "exe|application/x-msdownload|6|file|200000|600000",
            "apk|application/vnd.android.package-archive|7|android|500000|1000000",
            "xyz|application/octet-stream|0|file|10000|20000"};
    /** Names and other words a category answers to, by category id (REST "type" filter). */
    static final String[] CATEGORIES = {"all", "music audio", "video movie", "photo image picture",
            "archive", "document book office text", "program game", "android apk mobile"};

    /** id|firstName|lastName|email|plan|has avatar|description */
    static final String[] USERS = {
            "alice|Alice|Walker|alice@mail.example|premium|y|Music and photos from my trips",
            "budi|Budi|Santoso||free|y|Documents and apps", "carol||||free|n|"};
    /** id|name|owner|parent|access|description */
    static final String[] FOLDERS = {
            "fldA0|Alice|alice||public|", "fldA1|Music|alice|fldA0|public|Songs I like",
            "fldA6|Live sets|alice|fldA1|public|", "fldA2|Videos|alice|fldA0|public|",
            "fldA3|Pictures|alice|fldA0|public|Holiday pictures", "fldA4|Private|alice|fldA0|private|",
            "fldA5|Big collection|alice|fldA0|public|Everything in one place", "fldB0|Budi|budi||public|",
            "fldB1|Documents|budi|fldB0|public|", "fldB2|Apps|budi|fldB0|public|Android apps and tools",
            "fldC0|Carol|carol||public|"};
    /** id|name|folder|downloads|hours before BASE|description */
    static final String[] FILES = {
            "docA1|Readme.txt|fldA0|12|2000|", "mp3A1|Sunset_Drive.mp3|fldA1|950|30|Summer hit",
            "mp3A2|Morning Coffee.mp3|fldA1|420|200|", "mp3A3|Rainy Night Jazz.mp3|fldA1|77|900|",
            "oggA4|Ocean Waves.ogg|fldA1|35|1500|", "mp3A5|Live at the Harbor.mp3|fldA6|210|50|",
            "wavA6|Drum Loop.wav|fldA6|18|3000|", "vidA1|Sunset Timelapse.mp4|fldA2|1300|20|Shot from the pier",
            "vidA2|Cat Compilation.mp4|fldA2|5400|600|", "vidA3|Travel Vlog Bali.mp4|fldA2|830|150|",
            "vidA4|Old Phone Clip.3gp|fldA2|9|7000|", "imgA1|Sunset Beach.jpg|fldA3|640|10|",
            "imgA2|Mountain Lake.jpg|fldA3|300|400|", "imgA3|City Lights.png|fldA3|150|800|",
            "imgA4|Family Dinner.jpg|fldA3|4|1200|", "imgA5|Funny Dog.gif|fldA3|2100|90|",
            "imgA6|Screenshot 2019.png|fldA3|2|60|", "prvA1|Passwords backup.txt|fldA4|0|500|",
            "prvA2|Tax Return 2018.pdf|fldA4|1|2500|", "docB1|Java Programming Guide.pdf|fldB1|3100|4000|",
            "docB2|Meeting Notes.txt|fldB1|6|100|", "docB3|Thesis Draft.doc|fldB1|45|3500|",
            "docB4|Recipe Book.epub|fldB1|230|1800|", "docB5|Annual Report 2018.pdf|fldB1|88|2600|",
            "docB6|Shopping List.txt|fldB1|3|5|", "apkB1|Sunset Weather 2.1.apk|fldB2|7700|40|Weather widget",
            "apkB2|Photo Editor Pro.apk|fldB2|12000|700|", "apkB3|Offline Maps.apk|fldB2|2600|1000|",
            "zipB4|Source Code.zip|fldB2|140|300|", "zipB5|Wallpapers Pack.zip|fldB2|990|1400|",
            "rarB6|Old Games.rar|fldB2|310|5000|", "exeB7|Setup Tool.exe|fldB2|57|2200|",
            "zipC1|Backup 2019.zip|fldC0|2|80|", "binC2|firmware.xyz|fldC0|14|1100|",
            "mp3C3|Voice Memo.mp3|fldC0|1|15|", "imgC4|Sunset From Window.jpg|fldC0|66|25|",
            "vidC5|Birthday Party.mp4|fldC0|40|330|", "docC6|Manual.pdf|fldC0|520|2900|",
            "docC7|Notes.txt|fldC0|8|45|", "mp3C8|Ringtone.mp3|fldC0|1900|260|"};
    /** Extensions of the generated files of the big folder, in turn. */
    static final String[] BIG_TYPES = {"mp3", "mp4", "jpg", "txt", "zip"};
    static final String BIG_FOLDER = "fldA5";
    static final int BIG_COUNT = 110;
    static final Instant BASE = Instant.parse("2019-06-01T12:00:00Z");

    static final Map<String, String[]> users = table(USERS);
    static final Map<String, String[]> folders = table(FOLDERS);
    static final Map<String, String[]> files = files();
    private static final Map<String, String[]> infos = new ConcurrentHashMap<>();

    private static Map<String, String[]> table(String[] rows) {
        Map<String, String[]> map = new LinkedHashMap<>();
        for (String row : rows) {
            String[] cells = row.split("\\|", -1);
            map.put(cells[0], cells);
        }
        return map;
    }

    private static Map<String, String[]> files() {
        List<String> rows = new ArrayList<>(List.of(FILES));
        for (int i = 1; i <= BIG_COUNT; i++) {
            rows.add(String.format("big%03d|Collection %03d.%s|%s|%d|%d|", i, i,
                    BIG_TYPES[(i - 1) % BIG_TYPES.length], BIG_FOLDER, (i * 37) % 500, 3000 + i));
        }
        return table(rows.toArray(new String[0]));
    }

    static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /** The TYPES row of a file name; unknown extensions get the last (octet-stream) row. */
    static String[] type(String name) {
        for (String row : TYPES) {
            if (row.startsWith(ext(name) + "|")) {
                return row.split("\\|");
            }
        }
        return TYPES[TYPES.length - 1].split("\\|");
    }

    static String mime(String[] file) {
        return type(file[1])[1];
    }

    static int category(String[] file) {
        return Integer.parseInt(type(file[1])[2]);
    }

    static boolean isPublic(String[] file) {
        return "public".equals(folders.get(file[2])[4]);
    }

    static String owner(String[] file) {
        return folders.get(file[2])[2];
    }

    static String date(int hoursAgo) {
        return BASE.minusSeconds(hoursAgo * 3600L).toString();
    }

    static boolean hasThumb(String[] file) {
        int category = category(file);
        return category == 2 || category == 3 || ext(file[1]).equals("mp3");
    }

    static boolean hasPreview(String[] file) {
        int category = category(file);
        return category == 1 || category == 2;
    }

    /** Every word of the query occurs in the name, ignoring case. */
    static boolean matches(String name, String query) {
        String words = query.trim().toLowerCase();
        if (words.isEmpty()) {
            return false;
        }
        for (String word : words.split("\\s+")) {
            if (!name.toLowerCase().contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Web page link of a file, in the shape the app's link check accepts: /<kind>/<id>/<name>.html */
    static String link(String[] file) {
        String name = file[1].contains(".") ? file[1].substring(0, file[1].lastIndexOf('.')) : file[1];
        return "http://www.4shared.com/" + type(file[1])[3] + "/" + file[0] + "/" + name.replace(' ', '_') + ".html";
    }

    static String folderLink(String[] folder) {
        return "http://www.4shared.com/folder/" + folder[0] + "/" + folder[1].replace(' ', '_') + ".html";
    }

    static int width(String[] file) {
        return 200 + Math.abs(file[0].hashCode() % 400);
    }

    static int height(String[] file) {
        return 150 + Math.abs(file[0].hashCode() % 300);
    }

    /** The file's bytes, made from its id: images are real PNG pictures, text is text. */
    static byte[] bytes(String[] file) throws Exception {
        int seed = file[0].hashCode();
        String[] type = type(file[1]);
        if (type[2].equals("3")) {
            return png(seed, width(file), height(file));
        }
        int size = Integer.parseInt(type[4]) + Math.abs(seed % Integer.parseInt(type[5]));
        if (file[2].equals(BIG_FOLDER)) {
            size = size / 20 + 1000;
        }
        byte[] data = new byte[size];
        if (type[1].startsWith("text/")) {
            byte[] line = (file[1] + " line of text\n").getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < size; i++) {
                data[i] = line[i % line.length];
            }
        } else {
            new Random(seed).nextBytes(data);
        }
        return data;
    }

    /** Size and md5 of the file's bytes, worked out once. */
    static String[] sizeMd5(String[] file) throws Exception {
        String[] info = infos.get(file[0]);
        if (info == null) {
            byte[] data = bytes(file);
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            info = new String[]{String.valueOf(data.length), hex.toString()};
            infos.put(file[0], info);
        }
        return info;
    }

    /** A picture of the given size whose colours come from the seed. */
    static byte[] png(int seed, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(seed & 0xffffff);
        for (int y = 0; y < height; y++) {
            int rgb = y < height / 2 ? color.getRGB() : color.darker().getRGB();
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, x < width / 3 ? rgb : rgb ^ 0x404040);
            }
        }
        return png(image);
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
