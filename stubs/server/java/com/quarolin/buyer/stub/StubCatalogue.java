/*
 * Part of the stand-in for the app's server API (StubApiServer), used by the tests and the local start.
 * The picture catalogue read from stubs/server/catalogue.json: searching, filtering and sorting it, the JSON
 * shapes of pictures and categories the app parses, and the plain one-colour placeholder images.
 */
package com.quarolin.buyer.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import javax.imageio.ImageIO;

final class StubCatalogue {
    static final int THUMB_SIDE = 200, PREVIEW_SIDE = 800, WALLPAPER_SIDE = 1920, FILE_SIDE = 1200;
    private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList("a", "an", "the", "of", "in", "on", "at", "and", "with", "for", "to"));

    static final class Data {
        double bytesPerPixel;
        String defaultSize;
        List<SizeDef> sizes;
        Map<String, Lic> licenses;
        List<Cat> categories;
        List<Author> authors;
        List<Pic> pictures;
        List<String> showcase;
        Map<String, String> countries, states;
    }
    static final class SizeDef { String size, name; int maxSide; }
    static final class Lic { String shortName, fullName, link; }
    static final class Cat { String id, name, parent; }
    static final class Author { String username, name; boolean featured; }
    static final class Pic {
        String id, title, description, author, category, type, license, uploaded, unit;
        boolean exclusive, people, monochrome, sensitive, free, editorsChoice;
        int width, height, downloads, sales;
        List<String> keywords;
        Map<String, Integer> prices;
    }
    /** One size a picture is sold in: pixel size, file size and price (0 for free pictures). */
    static final class Offer {
        final String size, name; final int width, height, price; final long fileSize;
        Offer(SizeDef s, int[] wh, long fileSize, int price) {
            size = s.size; name = s.name; width = wh[0]; height = wh[1]; this.fileSize = fileSize; this.price = price;
        }
    }

    final Data data;
    final Map<String, Pic> pics = new LinkedHashMap<>();
    final Map<String, Cat> cats = new LinkedHashMap<>();
    final Map<String, Author> authors = new LinkedHashMap<>();

    StubCatalogue(Reader reader) {
        data = new Gson().fromJson(reader, Data.class);
        for (Cat c : data.categories) cats.put(c.id, c);
        for (Author a : data.authors) authors.put(a.username.toLowerCase(Locale.ROOT), a);
        for (Pic p : data.pictures) {
            if (p.unit == null) p.unit = "Credits";
            if (p.keywords == null) p.keywords = new ArrayList<>();
            if (!cats.containsKey(p.category) || author(p) == null) throw new IllegalArgumentException("picture " + p.id + ": unknown category or author");
            pics.put(p.id, p);
        }
    }

    /** Reads -Dstub.catalogue=PATH, else stubs/server/catalogue.json under the working directory, else the class path. */
    static StubCatalogue load() throws IOException {
        for (String name : new String[] {System.getProperty("stub.catalogue"), "stubs/server/catalogue.json"}) {
            if (name == null) continue;
            Path path = Paths.get(name);
            if (Files.isRegularFile(path)) {
                try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) { return new StubCatalogue(r); }
            }
        }
        InputStream in = StubCatalogue.class.getResourceAsStream("catalogue.json");
        if (in == null) throw new FileNotFoundException("catalogue.json not found (set -Dstub.catalogue=PATH)");
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) { return new StubCatalogue(r); }
    }

    Author author(Pic p) { return authors.get(p.author.toLowerCase(Locale.ROOT)); }

    boolean isCc0(Pic p) { return "CC0".equals(p.license); }

    /** Every ladder size smaller than the picture's longest side, plus X (the original); paid ones need a price. */
    List<Offer> offers(Pic p) {
        List<Offer> out = new ArrayList<>();
        int longest = Math.max(p.width, p.height);
        for (SizeDef s : data.sizes) {
            Integer price = p.free ? Integer.valueOf(0) : p.prices == null ? null : p.prices.get(s.size);
            if (price == null || (s.maxSide > 0 && s.maxSide >= longest)) continue;
            int[] wh = s.maxSide == 0 ? new int[] {p.width, p.height} : fit(p.width, p.height, s.maxSide);
            out.add(new Offer(s, wh, Math.round((double) wh[0] * wh[1] * data.bytesPerPixel), price));
        }
        return out;
    }

    Offer offer(Pic p, String size) {
        for (Offer o : offers(p)) if (o.size.equals(size)) return o;
        return null;
    }

    int minPrice(Pic p) {
        int min = Integer.MAX_VALUE;
        for (Offer o : offers(p)) min = Math.min(min, o.price);
        return min;
    }

    static int[] fit(int w, int h, int maxSide) {
        double f = Math.min(1.0, maxSide / (double) Math.max(w, h));
        return new int[] {Math.max(1, (int) Math.round(w * f)), Math.max(1, (int) Math.round(h * f))};
    }

    static String orientation(Pic p) {
        double r = p.width / (double) p.height;
        if (r >= 2 || r <= 0.5) return "Panorama";
        if (Math.abs(r - 1) < 0.05) return "Square";
        return r > 1 ? "Landscape" : "Portrait";
    }

    /** "1" or "true" switches a filter on; "0", "false" or no value leaves it off. */
    static boolean on(String v) { return v != null && (v.equals("1") || v.equalsIgnoreCase("true")); }

    /** A group of alternatives (e.g. Photos/Illustrations): when some are on, the picture must have one of those. */
    private static boolean group(Map<String, String> q, String[] keys, boolean... has) {
        boolean any = false;
        for (int i = 0; i < keys.length; i++) {
            if (on(q.get(keys[i]))) {
                if (has[i]) return true;
                any = true;
            }
        }
        return !any;
    }

    /** Filters by free/paid, CC0, category (with its subcategories), contributor, the filter keys and keywords, then sorts by OrderBy. */
    List<Pic> search(Map<String, String> q, boolean free) {
        List<String> words = words(q.get("Keywords"));
        String categoryId = q.get("CategoryId"), from = q.get("FromContributor");
        Map<Pic, Integer> scores = new HashMap<>();
        List<Pic> out = new ArrayList<>();
        for (Pic p : pics.values()) {
            // CC0 "1"/"true": CC0 pictures only; "0" (the free options' "free only"): no CC0 pictures.
            if (p.free != free || (free && (on(q.get("CC0")) ? !isCc0(p) : "0".equals(q.get("CC0")) && isCc0(p)))) continue;
            if (categoryId != null && !categoryId.isEmpty() && !categoryId.equals("0")
                    && !categoryId.equals(p.category) && !categoryId.equals(cats.get(p.category).parent)) continue;
            if (from != null && !from.isEmpty() && !from.equalsIgnoreCase(p.author)) continue;
            String o = orientation(p);
            if (!group(q, new String[] {"Photos", "Illustrations"}, "photo".equals(p.type), "illustration".equals(p.type))
                    || !group(q, new String[] {"RF", "Editorial"}, "RF".equals(p.license), "ED".equals(p.license))
                    || !group(q, new String[] {"Color", "Monochrome"}, !p.monochrome, p.monochrome)
                    || !group(q, new String[] {"Landscape", "Portrait", "Square", "Panorama"},
                            o.equals("Landscape"), o.equals("Portrait"), o.equals("Square"), o.equals("Panorama"))) continue;
            if ((on(q.get("Exclusive")) && !p.exclusive) || (on(q.get("OnlyWithPeople")) && !p.people)
                    || (on(q.get("ContentFilter")) && p.sensitive)) continue;
            int score = score(p, words);
            if (!words.isEmpty() && score == 0) continue;
            scores.put(p, score);
            out.add(p);
        }
        sort(out, q.get("OrderBy"), p -> scores.getOrDefault(p, 0));
        return out;
    }

    void sort(List<Pic> list, String orderBy, ToIntFunction<Pic> relevance) {
        Comparator<Pic> c;
        switch (orderBy == null ? "" : orderBy) {
            case "BestSelling": c = Comparator.comparingInt(p -> -p.sales); break;
            case "MostDownloaded": c = Comparator.comparingInt(p -> -p.downloads); break;
            case "LatestUploads": c = Comparator.comparing((Pic p) -> p.uploaded).reversed(); break;
            case "LowestPrice": c = Comparator.comparingInt(this::minPrice); break;
            case "LargestFirst": c = Comparator.comparingLong(p -> -(long) p.width * p.height); break;
            case "SmallestFirst": c = Comparator.comparingLong(p -> (long) p.width * p.height); break;
            default: c = Comparator.comparingInt((Pic p) -> -relevance.applyAsInt(p)).thenComparingInt(p -> -p.downloads);
        }
        list.sort(c.thenComparing(p -> p.id));
    }

    static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty() && !STOP_WORDS.contains(w)) out.add(w);
        }
        return out;
    }

    private static String stem(String w) {
        return w.length() > 3 && w.endsWith("s") && !w.endsWith("ss") ? w.substring(0, w.length() - 1) : w;
    }

    private static boolean containsWord(List<String> haystack, String stemmed) {
        for (String h : haystack) if (stem(h).equals(stemmed)) return true;
        return false;
    }

    /** Every query word must match a keyword (3), a title word (2) or a description word (1); 0 = no match. */
    int score(Pic p, List<String> words) {
        int total = 0;
        List<String> kw = words(String.join(" ", p.keywords)), title = words(p.title), desc = words(p.description);
        for (String w : words) {
            String s = stem(w);
            int best = containsWord(kw, s) ? 3 : containsWord(title, s) ? 2 : containsWord(desc, s) ? 1 : 0;
            if (best == 0) return 0;
            total += best;
        }
        return total;
    }

    /** For a query without matches: the nearest catalogue words (edit distance up to 2), or null. */
    String suggest(String keywords) {
        Map<String, Integer> vocabulary = new HashMap<>();
        for (Pic p : pics.values()) {
            for (String w : words(String.join(" ", p.keywords) + " " + p.title)) vocabulary.merge(w, 1, Integer::sum);
        }
        List<String> out = new ArrayList<>();
        for (String w : words(keywords)) {
            String best = null;
            int bestDistance = 3;
            for (Map.Entry<String, Integer> v : vocabulary.entrySet()) {
                int dist = stem(v.getKey()).equals(stem(w)) ? 0 : distance(w, v.getKey());
                if (dist < bestDistance || (dist == bestDistance && best != null && v.getValue() > vocabulary.get(best))) {
                    best = v.getKey();
                    bestDistance = dist;
                }
            }
            if (best == null) return null;
            out.add(bestDistance == 0 ? w : best);
        }
        String suggestion = String.join(" ", out);
        return out.isEmpty() || suggestion.equals(String.join(" ", words(keywords))) ? null : suggestion;
    }

    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[b.length()];
    }

    /** Keywords (phrases) by weight: how often they occur, weighted by the pictures' downloads. */
    Map<String, Integer> keywordWeights(List<Pic> among) {
        Map<String, Integer> weights = new HashMap<>();
        for (Pic p : among) for (String k : p.keywords) weights.merge(k.toLowerCase(Locale.ROOT), 1 + p.downloads / 100, Integer::sum);
        return weights;
    }

    static List<String> topKeys(Map<String, Integer> weights, int limit) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(weights.entrySet());
        entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < Math.min(limit, entries.size()); i++) out.add(entries.get(i).getKey());
        return out;
    }

    /** "query keyword" for the keywords that occur most together with the query. */
    List<String> relatedSearches(String keywords) {
        List<String> words = words(keywords);
        List<Pic> matching = new ArrayList<>();
        for (Pic p : pics.values()) if (!words.isEmpty() && score(p, words) > 0) matching.add(p);
        Map<String, Integer> weights = keywordWeights(matching);
        weights.keySet().removeIf(k -> words.containsAll(words(k)));
        List<String> out = new ArrayList<>();
        for (String k : topKeys(weights, 8)) out.add(String.join(" ", words) + " " + k);
        return out;
    }

    /** Completions of what was typed: catalogue keywords starting with the query or with its last word. */
    List<String> searchSuggestions(String keywords) {
        String q = keywords == null ? "" : keywords.trim().toLowerCase(Locale.ROOT);
        Set<String> out = new LinkedHashSet<>();
        if (q.isEmpty()) return new ArrayList<>(out);
        int space = q.lastIndexOf(' ');
        String head = space < 0 ? "" : q.substring(0, space + 1), last = q.substring(space + 1);
        for (String k : topKeys(keywordWeights(new ArrayList<>(pics.values())), Integer.MAX_VALUE)) {
            if (k.startsWith(q) && !k.equals(q)) out.add(k);
            else if (!head.isEmpty() && !last.isEmpty() && k.startsWith(last) && !k.equals(last)) out.add(head + k);
            if (out.size() == 10) break;
        }
        return new ArrayList<>(out);
    }

    /** Other pictures of the same kind (free or paid) sharing keywords, most shared first. */
    List<Pic> similar(Pic of) {
        Map<Pic, Integer> shared = new HashMap<>();
        Set<String> mine = new HashSet<>(of.keywords);
        for (Pic p : pics.values()) {
            if (p == of || p.free != of.free) continue;
            int n = 0;
            for (String k : p.keywords) if (mine.contains(k)) n++;
            if (n > 0) shared.put(p, p.category.equals(of.category) ? n + 1 : n);
        }
        List<Pic> out = new ArrayList<>(shared.keySet());
        sort(out, null, p -> shared.get(p));
        return out;
    }

    /** The most downloaded picture (paid ones first) of a category or its subcategories, or null. */
    Pic cover(Cat c) {
        Pic best = null;
        for (Pic p : pics.values()) {
            boolean in = p.category.equals(c.id) || c.id.equals(cats.get(p.category).parent);
            if (in && !p.sensitive && (best == null || (best.free && !p.free) || (best.free == p.free && p.downloads > best.downloads))) best = p;
        }
        return best;
    }

    // ---- JSON shapes -------------------------------------------------------------------------------------------

    static String thumbnailUrl(String host, Pic p) { return host + "/images/t/" + p.id + ".jpg"; }

    /** The hi-res thumbnail the app derives by replacing "/t/" with "/b/". */
    static String previewUrl(String host, Pic p) { return host + "/images/b/" + p.id + ".jpg"; }

    /** A JSON object from key/value pairs: strings, numbers or JSON elements (null values are left out). */
    static JsonObject obj(Object... kv) { return put(new JsonObject(), kv); }

    static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    static JsonObject crop(int[] wh) { return obj("Left", 0, "Top", 0, "Width", wh[0], "Height", wh[1]); }

    /** The listing object of Picture.buildFromJSON (without InLightbox/InLightboxId, which depend on the account). */
    JsonObject listing(String host, Pic p) {
        return obj("ImageId", p.id, "Title", p.title, "Description", p.description, "Author", author(p).name,
                "AuthorUsername", author(p).username, "DetailUrl", host + "/photo/" + p.id, "ThumbnailUrl", thumbnailUrl(host, p),
                "PreviewUrl", previewUrl(host, p), "Width", p.width, "Height", p.height, "Downloads", String.valueOf(p.downloads),
                "PreviewCrop", crop(fit(p.width, p.height, PREVIEW_SIDE)));
    }

    /** The preview of a picture as categories and lightboxes show it (ImageId, urls, preview size and crop). */
    static JsonObject preview(String host, Pic p, JsonObject into) {
        int[] wh = fit(p.width, p.height, PREVIEW_SIDE);
        return put(into, "ImageId", p.id, "ThumbnailUrl", thumbnailUrl(host, p), "PreviewUrl", previewUrl(host, p),
                "Width", wh[0], "Height", wh[1], "PreviewCrop", crop(wh));
    }

    /** A Category object (Category.buildFromJSON) with the cover picture's images. */
    JsonObject category(String host, Cat c) {
        JsonObject o = obj("CategoryId", c.id, "CategoryName", c.name, "ParentCategoryId", c.parent);
        Pic cover = cover(c);
        return cover == null ? o : preview(host, cover, o);
    }

    // ---- placeholder images ------------------------------------------------------------------------------------

    /** One colour per picture, from its id; grey for monochrome pictures. */
    static Color colour(Pic p) {
        int h = p.id.hashCode() & 0x7fffffff;
        if (p.monochrome) {
            int g = 70 + h % 140;
            return new Color(g, g, g);
        }
        return Color.getHSBColor((h % 360) / 360f, 0.45f + (h % 7) * 0.05f, 0.75f);
    }

    static byte[] jpeg(int width, int height, Color colour) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
