// Stand-in for the document conversion service (not served) that DocHandle and WPSDocHandle call:
// converts with PDFBox and Apache POI on this machine. Routes (under any prefix):
// POST upload?name= (raw body) -> {code,message,data:{id,url}}; GET file/<id>/<name>;
// POST convert?target=docx|xlsx|pdf|jpg|png[&taskId=][&name=] (body: file links, one a line)
// -> {code,message,data:{id}}; GET query?id= -> WPSResultBean JSON (Code OK + Urls, fileNotExists, or a failure).
package com.norritra.doc.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

public class ConvertServer {
    /** A CJK and Latin font (Debian fonts-wqy-microhei), else one every machine here has. */
    private static final File CJK = new File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc"),
        LATIN = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    private final HttpServer http;
    private final Path dir;
    private final Map<String, String> results = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private ConvertServer(int port) throws IOException {
        dir = Files.createTempDirectory("convert");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ConvertServer start(int port) throws IOException {
        return new ConvertServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/api/file/";
        byte[] out;
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (path.endsWith("/upload")) {
                String id = "u" + ids.incrementAndGet();
                Path f = dir.resolve(id).resolve(new File(q.get("name")).getName());
                Files.createDirectories(f.getParent());
                Files.write(f, body);
                out = json("{\"code\":\"OK\",\"message\":\"ok\",\"data\":{\"id\":" + str(id) + ",\"url\":" + str(link(base, f)) + "}}");
            } else if (path.contains("/file/")) {
                Path f = dir.resolve(path.substring(path.indexOf("/file/") + 6)).normalize();
                if (f.startsWith(dir) && Files.isRegularFile(f)) out = Files.readAllBytes(f);
                else { status = 404; out = json("{\"code\":\"fileNotExists\",\"message\":\"no such file\"}"); }
            } else if (path.endsWith("/convert")) {
                String id = q.containsKey("taskId") ? q.get("taskId") : "t" + ids.incrementAndGet();
                results.put(id, result(base, id, new String(body, StandardCharsets.UTF_8), q.get("target"), q.get("name")));
                out = json("{\"code\":\"OK\",\"message\":\"ok\",\"data\":{\"id\":" + str(id) + "}}");
            } else if (path.endsWith("/query")) {
                out = json(results.getOrDefault(q.get("id"), "{\"Code\":\"fileNotExists\"}"));
            } else {
                status = 404;
                out = json("{\"code\":\"NotFound\",\"message\":" + str(path) + "}");
            }
        } catch (Exception e) {
            status = 500;
            out = json("{\"code\":\"ServerError\",\"message\":" + str(String.valueOf(e)) + "}");
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String result(String base, String id, String links, String target, String name) {
        try {
            List<Path> in = new ArrayList<>();
            for (String l : links.split("\n")) {
                if (l.trim().isEmpty()) continue;
                String p = URI.create(l.trim()).getPath();
                Path f = dir.resolve(p.substring(p.indexOf("/file/") + 6)).normalize();
                if (!f.startsWith(dir) || !Files.isRegularFile(f)) throw new IOException("file not found: " + l);
                in.add(f);
            }
            if (in.isEmpty()) throw new IOException("no file");
            Path outDir = Files.createDirectories(dir.resolve(id));
            String stem = stem(name != null ? name : in.get(0).getFileName().toString());
            StringBuilder urls = new StringBuilder();
            for (Path f : convert(in, target, outDir, stem)) urls.append(urls.length() == 0 ? "" : ",").append(str(link(base, f)));
            return "{\"Code\":\"OK\",\"Urls\":[" + urls + "]}";
        } catch (Exception e) {
            return "{\"Code\":\"ConvertFail\",\"Message\":" + str(String.valueOf(e)) + "}";
        }
    }

    private static List<Path> convert(List<Path> in, String target, Path out, String stem) throws Exception {
        String src = ext(in.get(0));
        Path dest = out.resolve(stem + "." + target);
        boolean pic = target.equals("jpg") || target.equals("png");
        List<Path> res = new ArrayList<>();
        if (src.matches("jpe?g|png|bmp|gif|webp")) {
            if (target.equals("pdf")) picsToPdf(in, dest);
            else if (target.equals("docx")) picsToDocx(in, dest);
            else if (target.equals("xlsx")) picsToXlsx(in, dest);
            else throw new IllegalArgumentException("pictures to " + target);
        } else if (src.equals("pdf")) {
            try (PDDocument d = PDDocument.load(in.get(0).toFile())) {
                if (pic) {
                    PDFRenderer r = new PDFRenderer(d);
                    for (int i = 0; i < d.getNumberOfPages(); i++) {
                        Path f = out.resolve(stem + "_" + (i + 1) + "." + target);
                        ImageIO.write(r.renderImageWithDPI(i, 150, ImageType.RGB), target, f.toFile());
                        res.add(f);
                    }
                    return res;
                }
                List<String> pages = new ArrayList<>();
                PDFTextStripper s = new PDFTextStripper();
                for (int i = 1; i <= d.getNumberOfPages(); i++) {
                    s.setStartPage(i);
                    s.setEndPage(i);
                    pages.add(s.getText(d));
                }
                if (target.equals("docx")) pdfToDocx(pages, dest);
                else if (target.equals("xlsx")) pdfToXlsx(pages, dest);
                else throw new IllegalArgumentException("pdf to " + target);
            }
        } else if (src.matches("docx?") && target.equals("pdf")) {
            List<String> paras = new ArrayList<>();
            try (InputStream is = Files.newInputStream(in.get(0))) {
                if (src.equals("docx")) {
                    try (XWPFDocument w = new XWPFDocument(is)) {
                        for (XWPFParagraph p : w.getParagraphs()) paras.add(p.getText());
                    }
                } else {
                    try (WordExtractor w = new WordExtractor(is)) {
                        for (String p : w.getParagraphText()) paras.add(p.replaceAll("[\\r\\n]+$", ""));
                    }
                }
            }
            textToPdf(paras, dest);
        } else if (src.matches("xlsx?") && target.equals("pdf")) {
            List<String> rows = new ArrayList<>();
            DataFormatter fmt = new DataFormatter();
            try (Workbook wb = WorkbookFactory.create(in.get(0).toFile(), null, true)) {
                for (Sheet sh : wb) for (Row row : sh) {
                    StringBuilder sb = new StringBuilder();
                    row.forEach(c -> sb.append(sb.length() == 0 ? "" : "    ").append(fmt.formatCellValue(c)));
                    rows.add(sb.toString());
                }
            }
            textToPdf(rows, dest);
        } else if (src.matches("pptx?") && (pic || target.equals("pdf"))) {
            Path picDir = pic ? out : Files.createDirectories(out.resolve("slides"));
            try (SlideShow<?, ?> ss = SlideShowFactory.create(in.get(0).toFile(), null, true)) {
                Dimension pg = ss.getPageSize();
                int i = 0;
                for (Slide<?, ?> slide : ss.getSlides()) {
                    BufferedImage img = new BufferedImage(pg.width * 2, pg.height * 2, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    g.setPaint(Color.WHITE);
                    g.fillRect(0, 0, img.getWidth(), img.getHeight());
                    g.scale(2, 2);
                    slide.draw(g);
                    g.dispose();
                    Path f = picDir.resolve(stem + "_" + (++i) + "." + (pic ? target : "png"));
                    ImageIO.write(img, pic ? target : "png", f.toFile());
                    res.add(f);
                }
            }
            if (pic) return res;
            picsToPdf(res, dest);
            res.clear();
        } else {
            throw new IllegalArgumentException(src + " to " + target);
        }
        res.add(dest);
        return res;
    }

    private static void picsToPdf(List<Path> pics, Path dest) throws IOException {
        try (PDDocument d = new PDDocument()) {
            for (Path p : pics) {
                PDImageXObject img = PDImageXObject.createFromFileByContent(p.toFile(), d);
                float w = PDRectangle.A4.getWidth(), h = w * img.getHeight() / img.getWidth();
                PDPage page = new PDPage(new PDRectangle(w, h));
                d.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
                    cs.drawImage(img, 0, 0, w, h);
                }
            }
            d.save(dest.toFile());
        }
    }

    private static void picsToDocx(List<Path> pics, Path dest) throws Exception {
        try (XWPFDocument w = new XWPFDocument()) {
            for (Path p : pics) {
                BufferedImage bi = ImageIO.read(p.toFile());
                try (InputStream is = Files.newInputStream(p)) {
                    w.createParagraph().createRun().addPicture(is, ext(p).equals("png") ? XWPFDocument.PICTURE_TYPE_PNG
                        : XWPFDocument.PICTURE_TYPE_JPEG, p.getFileName().toString(), Units.toEMU(450),
                        Units.toEMU(450.0 * bi.getHeight() / bi.getWidth()));
                }
            }
            save(w, dest);
        }
    }

    private static void picsToXlsx(List<Path> pics, Path dest) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            for (Path p : pics) {
                XSSFSheet sh = wb.createSheet("图片" + (wb.getNumberOfSheets() + 1));
                int idx = wb.addPicture(Files.readAllBytes(p), ext(p).equals("png") ? Workbook.PICTURE_TYPE_PNG : Workbook.PICTURE_TYPE_JPEG);
                XSSFClientAnchor a = wb.getCreationHelper().createClientAnchor();
                sh.createDrawingPatriarch().createPicture(a, idx).resize();
            }
            save(wb, dest);
        }
    }

    private static void pdfToDocx(List<String> pages, Path dest) throws IOException {
        try (XWPFDocument w = new XWPFDocument()) {
            for (int i = 0; i < pages.size(); i++) {
                boolean first = true;
                for (String line : pages.get(i).split("\\r?\\n")) {
                    XWPFParagraph p = w.createParagraph();
                    p.setPageBreak(i > 0 && first);
                    first = false;
                    p.createRun().setText(line);
                }
            }
            save(w, dest);
        }
    }

    private static void pdfToXlsx(List<String> pages, Path dest) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sh = wb.createSheet("Sheet1");
            for (String page : pages) for (String line : page.split("\\r?\\n")) {
                if (!line.trim().isEmpty()) sh.createRow(sh.getPhysicalNumberOfRows()).createCell(0).setCellValue(line);
            }
            save(wb, dest);
        }
    }

    /** One paragraph after another on A4 pages, wrapped at the margin. */
    private static void textToPdf(List<String> paras, Path dest) throws IOException {
        try (PDDocument d = new PDDocument(); TrueTypeCollection ttc = CJK.isFile() ? new TrueTypeCollection(CJK) : null) {
            PDFont font = ttc != null ? PDType0Font.load(d, ttc.getFontByName("WenQuanYiMicroHei"), true)
                : LATIN.isFile() ? PDType0Font.load(d, LATIN) : PDType1Font.HELVETICA;
            float size = 12, margin = 50, top = PDRectangle.A4.getHeight() - margin, y = 0;
            PDPageContentStream cs = null;
            for (String para : paras) for (String line : wrap(font, para, size, PDRectangle.A4.getWidth() - 2 * margin)) {
                if (cs == null || y < margin) {
                    if (cs != null) cs.close();
                    PDPage page = new PDPage(PDRectangle.A4);
                    d.addPage(page);
                    cs = new PDPageContentStream(d, page);
                    y = top;
                }
                cs.beginText();
                cs.setFont(font, size);
                cs.newLineAtOffset(margin, y);
                cs.showText(line);
                cs.endText();
                y -= size * 1.5f;
            }
            if (cs == null) d.addPage(new PDPage(PDRectangle.A4));
            else cs.close();
            d.save(dest.toFile());
        }
    }

    private static List<String> wrap(PDFont font, String text, float size, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int cp : text.codePoints().toArray()) {
            String c = new String(Character.toChars(cp));
            try {
                font.encode(c);
            } catch (IllegalArgumentException e) {
                c = cp == '\t' ? "    " : "?";
            }
            if (sb.length() > 0 && font.getStringWidth(sb + c) / 1000 * size > width) {
                lines.add(sb.toString());
                sb.setLength(0);
            }
            sb.append(c);
        }
        lines.add(sb.toString());
        return lines;
    }

    private static void save(org.apache.poi.ooxml.POIXMLDocument doc, Path dest) throws IOException {
        try (OutputStream os = Files.newOutputStream(dest)) {
            doc.write(os);
        }
    }

    private String link(String base, Path f) throws IOException {
        String rel = dir.relativize(f).toString().replace(File.separatorChar, '/');
        return base + URLEncoder.encode(rel, "UTF-8").replace("+", "%20").replace("%2F", "/");
    }

    private static String ext(Path p) {
        String n = p.getFileName().toString();
        return n.substring(n.lastIndexOf('.') + 1).toLowerCase();
    }

    private static String stem(String n) {
        n = new File(n).getName();
        return n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
    }

    private static byte[] json(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\"";
    }
}
