/*
 * Turns SoundCloud track pages into playable stream URLs and downloads audio into a local cache
 * directory. resolveStreamUrl first gets a client_id, which getClientId scrapes once from the
 * page's scripts and keeps in cachedClientId. It then calls the resolve API, picks a media URL
 * from the transcodings in order of preference, and asks that media endpoint for the final stream
 * URL. downloadDirect saves a single file, while downloadHls fetches a playlist, joins its
 * segments and pulls one elementary stream out of the MPEG-TS data. Both downloads name files by
 * the same trackUrl hash, so either finds a track the other stored.
 */
package dev.musicplayer.audio;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class SoundCloudService {

    private static final Logger LOGGER = LoggerFactory.getLogger("musicplayer/soundcloud");

    /**
     * Volatile so that an id found by one async task is seen by the others. Null means no id has
     * been found yet. The check and the set are not atomic, so two tasks may scrape at once, and
     * each writes the id it found. The shown code never clears the value once it is set.
     */
    private volatile String cachedClientId = null;

    public static boolean isSoundCloudUrl(String url) {
        // Plain substring test anywhere in the string, so a query parameter containing
        // "soundcloud.com/" also matches. Null gives false.
        return url != null && (url.contains("soundcloud.com/") || url.contains("snd.sc/"));
    }

    /**
     * Runs on the common async pool and never completes exceptionally: any failure, a missing page
     * or a missing title gives back the input url, so the caller always has text to show.
     */
    public CompletableFuture<String> fetchTitle(String url) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String html = fetchHtml(url);
                if (html == null) return url;
                // Takes the first title element; [^<]+ needs at least one character, so an empty
                // title falls back to url. Example: "Song by Artist | Free Listening on
                // SoundCloud" becomes "Song by Artist".
                Matcher m = Pattern.compile("<title>([^<]+)</title>").matcher(html);
                if (!m.find()) return url;
                return m.group(1).replace(" | Free Listening on SoundCloud", "")
                                  .replace(" | Listen online for free on SoundCloud", "")
                                  .trim();
            } catch (Exception e) {
                LOGGER.error("Помилка отримання назви: {}", url, e);
                return url;
            }
        });
    }

    /**
     * Completes with the final https stream URL, or with null on any failure, which is logged
     * first. Each network step depends on the previous one, so a null at any stage stops the
     * chain.
     */
    public CompletableFuture<String> resolveStreamUrl(String trackUrl) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // On the first call the client_id is scraped from this track's own page. Later
                // calls reuse the cached id even for other tracks.
                String clientId = getClientId(trackUrl);
                if (clientId == null) {
                    LOGGER.error("Не вдалось отримати client_id");
                    return null;
                }

                // trackUrl is URL-encoded because it travels as a query value. clientId is
                // appended as is; the scrape patterns only accept 32 letters and digits, so it
                // needs no encoding.
                String resolveUrl = "https://api-v2.soundcloud.com/resolve?url="
                        + URLEncoder.encode(trackUrl, StandardCharsets.UTF_8)
                        + "&client_id=" + clientId;

                String resolveJson = fetchUrl(resolveUrl);
                if (resolveJson == null) {
                    LOGGER.error("Resolve API повернув null");
                    return null;
                }

                LOGGER.debug("Resolve відповідь (перші 500): {}",
                        resolveJson.substring(0, Math.min(500, resolveJson.length())));

                // Знаходимо весь transcodings блок
                Matcher transcodingMatcher = Pattern.compile(
                        "\"transcodings\":\\[([^\\]]+)\\]").matcher(resolveJson);

                // The capture runs from "transcodings":[ to the first ']' after it, so it holds
                // the array only up to any nested closing bracket.
                if (!transcodingMatcher.find()) {
                    LOGGER.error("transcodings не знайдено в відповіді");
                    return null;
                }

                String transcodings = transcodingMatcher.group(1);
                LOGGER.info("Transcodings: {}", transcodings.substring(0, Math.min(300, transcodings.length())));

                // Ищем progressive stream URL (прямой MP3)
                String mediaUrl = null;

                // Сначала пробуем progressive
                Matcher progressiveMatcher = Pattern.compile(
                        "\"url\":\"(https://api-v2\\.soundcloud\\.com/media/[^\"]+)\"[^}]*\"format\":\\{[^}]*\"protocol\":\"progressive\"")
                        .matcher(transcodings);

                // [^}]* stops the match from crossing a '}', so the url and
                // "protocol":"progressive" must sit in the same stretch before the format object
                // closes. The first such transcoding in text order wins.
                if (progressiveMatcher.find()) {
                    mediaUrl = progressiveMatcher.group(1);
                    LOGGER.info("Знайдено progressive stream URL");
                }

                // Если нет progressive — пробуем HLS mp3
                if (mediaUrl == null) {
                    // Second choice: a media URL followed, with no '}' between them, by the
                    // mp3_0_0 preset. [^}]+ needs at least one character in between.
                    Matcher mp3Matcher = Pattern.compile(
                            "\"url\":\"(https://api-v2\\.soundcloud\\.com/media/[^\"]+)\"[^}]+\"preset\":\"mp3_0_0\"")
                            .matcher(transcodings);
                    if (mp3Matcher.find()) {
                        mediaUrl = mp3Matcher.group(1);
                        LOGGER.info("Знайдено mp3_0_0 preset URL");
                    }
                }

                // Если не нашли — берём любой URL из transcodings
                if (mediaUrl == null) {
                    // Last resort: the first media URL in the captured array, whatever its
                    // protocol or preset.
                    Matcher anyUrl = Pattern.compile(
                            "\"url\":\"(https://api-v2\\.soundcloud\\.com/media/[^\"]+)\"")
                            .matcher(transcodings);
                    if (anyUrl.find()) {
                        mediaUrl = anyUrl.group(1);
                        LOGGER.info("Використовуємо перший доступний URL");
                    }
                }

                if (mediaUrl == null) {
                    LOGGER.error("Не знайдено media URL в transcodings");
                    return null;
                }

                // Запрашиваем реальный stream URL
                String streamApiUrl = mediaUrl + "?client_id=" + clientId;
                // The client_id is joined with '?'. The response is JSON whose first https "url"
                // field is taken as the playable location.
                String streamJson = fetchUrl(streamApiUrl);
                if (streamJson == null) {
                    LOGGER.error("Stream API повернув null для {}", streamApiUrl);
                    return null;
                }

                LOGGER.debug("Stream відповідь: {}",
                        streamJson.substring(0, Math.min(300, streamJson.length())));

                Matcher urlMatcher = Pattern.compile(
                        "\"url\":\"(https://[^\"]+)\"")
                        .matcher(streamJson);

                if (urlMatcher.find()) {
                    // Turns JSON-escaped "\/" sequences back into "/". Only the first 80
                    // characters are logged on the next line.
                    String streamUrl = urlMatcher.group(1).replace("\\/", "/");
                    LOGGER.info("SoundCloud stream URL отримано: {}", streamUrl.substring(0, Math.min(80, streamUrl.length())));
                    return streamUrl;
                }

                LOGGER.error("url не знайдено в stream відповіді: {}", streamJson);
                return null;

            } catch (Exception e) {
                LOGGER.error("Помилка resolveStreamUrl: {}", trackUrl, e);
                return null;
            }
        });
    }

    /**
     * Returns the cached id with no network use when one exists. Otherwise it fetches the page
     * with the browser user agent and takes each script from the a-v2.sndcdn.com assets path in
     * page order. It downloads each script and tries four patterns on it in order. The first hit
     * is cached and returned. A page that can't be fetched, no match or an exception gives null,
     * which is not cached, so the next call repeats the whole scrape.
     */
    private String getClientId(String pageUrl) {
        if (cachedClientId != null) return cachedClientId;
        try {
            String html = fetchHtml(pageUrl);
            if (html == null) return null;

            Matcher scriptMatcher = Pattern.compile(
                    "<script[^>]+src=\"(https://a-v2\\.sndcdn\\.com/assets/[^\"]+\\.js)\"")
                    .matcher(html);

            while (scriptMatcher.find()) {
                String scriptUrl = scriptMatcher.group(1);
                String scriptContent = fetchUrl(scriptUrl);
                if (scriptContent == null) continue;

                // Each pattern needs exactly 32 letters or digits. The first accepts '=' or ':'
                // and either quote, so it already covers most forms the later three match.
                String[] patterns = {
                        "client_id[=:][\"']([a-zA-Z0-9]{32})[\"']",
                        "\"client_id\":\"([a-zA-Z0-9]{32})\"",
                        ",client_id:\"([a-zA-Z0-9]{32})\"",
                        "client_id=\"([a-zA-Z0-9]{32})\""
                };

                for (String pattern : patterns) {
                    Matcher m = Pattern.compile(pattern).matcher(scriptContent);
                    if (m.find()) {
                        cachedClientId = m.group(1);
                        LOGGER.info("SoundCloud client_id знайдено (патерн: {})", pattern);
                        return cachedClientId;
                    }
                }
            }

            LOGGER.error("client_id не знайдено");
            return null;
        } catch (Exception e) {
            LOGGER.error("Помилка пошуку client_id", e);
            return null;
        }
    }

    /**
     * Page requests use this longer user agent with Chrome and Safari tokens. Script and API
     * requests go through fetchUrl's shorter default.
     */
    private String fetchHtml(String url) {
        return fetchUrl(url,
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                        "Chrome/120.0.0.0 Safari/537.36");
    }

    // ────────────── HLS завантаження ──────────────

    public CompletableFuture<File> downloadHls(String trackUrl, String hlsUrl, Consumer<Float> onProgress) {
        // Completes with the cached .mp3, a new audio file, a raw .ts fallback, or null on
        // failure. onProgress may be null, and it is called from the pool thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The cache lives under musicplayer/cache inside
                // net.minecraft.class_310.method_1551().field_1697, the same place downloadDirect
                // uses. createDirectories does nothing if the directory already exists.
                Path cacheDir = net.minecraft.class_310.method_1551().field_1697
                        .toPath().resolve("musicplayer").resolve("cache");
                java.nio.file.Files.createDirectories(cacheDir);

                // Integer.toHexString of String.hashCode; a negative hash such as -1 gives
                // "ffffffff". An existing file under this name is returned at once with progress
                // 1.0 and no network use.
                String hash = Integer.toHexString(trackUrl.hashCode());
                File output = cacheDir.resolve(hash + ".mp3").toFile();
                if (output.exists()) {
                    if (onProgress != null) onProgress.accept(1.0f);
                    return output;
                }

                // Спочатку отримуємо master m3u8
                String masterM3u8 = fetchUrl(hlsUrl);
                if (masterM3u8 == null) {
                    LOGGER.error("Не вдалось завантажити m3u8: {}", hlsUrl);
                    return null;
                }

                // Якщо це master playlist — беремо перший вкладений
                String mediaPlaylistUrl = hlsUrl;
                // A playlist is treated as a master if it has either tag. The first non-comment
                // line is resolved against hlsUrl and fetched, and masterM3u8 then holds the media
                // playlist. If there is no such line, hlsUrl itself is fetched again.
                if (masterM3u8.contains("EXT-X-STREAM-INF") || masterM3u8.contains("EXT-X-MEDIA")) {
                    for (String line : masterM3u8.split("\n")) {
                        line = line.trim();
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            mediaPlaylistUrl = resolveUrl(hlsUrl, line);
                            break;
                        }
                    }
                    masterM3u8 = fetchUrl(mediaPlaylistUrl);
                    if (masterM3u8 == null) {
                        LOGGER.error("Не вдалось завантажити media playlist");
                        return null;
                    }
                }

                // Парсим сегменты
                java.util.List<String> segmentUrls = new java.util.ArrayList<>();
                // Every non-blank line not starting with '#' is a segment URI, resolved against
                // the media playlist URL. trim also removes a trailing '\r' from CRLF playlists.
                for (String line : masterM3u8.split("\n")) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        segmentUrls.add(resolveUrl(mediaPlaylistUrl, line));
                    }
                }

                if (segmentUrls.isEmpty()) {
                    LOGGER.error("Не знайдено сегментів в m3u8");
                    return null;
                }

                LOGGER.info("HLS: {} сегментів для завантаження", segmentUrls.size());

                // Завантажуємо всі сегменти в один .ts файл
                File tsFile = cacheDir.resolve(hash + ".ts").toFile();
                boolean gap = false;
                // Opening the stream truncates any .ts left from an earlier run. Segments are
                // appended in playlist order, so packet order follows the playlist.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tsFile)) {
                    for (int i = 0; i < segmentUrls.size(); i++) {
                        byte[] segment = downloadBytes(segmentUrls.get(i));
                        if (segment == null) {
                            LOGGER.warn("Не вдалось завантажити сегмент {}", i);
                            gap = true;
                            continue;
                        }
                        fos.write(segment);
                        if (onProgress != null) {
                            // During download, progress only reaches 0.9. With 10 segments, the
                            // fifth reports 5/10*0.9 = 0.45, and 1.0 is sent once a result file
                            // exists. A failed segment is skipped, leaving a gap in the data and
                            // no progress report for that index; such a result is played but not
                            // cached.
                            onProgress.accept((float)(i + 1) / segmentUrls.size() * 0.9f);
                        }
                    }
                }

                LOGGER.info("HLS: склеєно {} байт", tsFile.length());

                // Витягуємо AAC аудіо з .ts
                byte[] tsData = java.nio.file.Files.readAllBytes(tsFile.toPath());
                // The whole joined file is read into memory before extraction.
                byte[] aacData = extractAacFromTs(tsData);

                // Null or empty output from the extractor falls through to returning the raw TS
                // data.
                if (aacData != null && aacData.length > 0) {
                    // Audio with a gap goes to a file outside the cache name, so the next play
                    // downloads the track again.
                    if (gap) output = cacheDir.resolve(hash + "_gap.mp3").toFile();
                    java.nio.file.Files.write(output.toPath(), aacData);
                    tsFile.delete();
                    LOGGER.info("AAC витягнуто: {} байт", aacData.length);
                    if (onProgress != null) onProgress.accept(1.0f);
                    return output;
                }

                // Якщо не вдалось витягти — повертаємо .ts
                LOGGER.warn("Не вдалось витягнути AAC, повертаємо .ts");
                // The fallback is named hash_hls.ts, which is not the .mp3 name checked at the
                // start, so a later call downloads the track again.
                File tsAsOutput = cacheDir.resolve(hash + "_hls.ts").toFile();
                tsFile.renameTo(tsAsOutput);
                if (onProgress != null) onProgress.accept(1.0f);
                return tsAsOutput;

            } catch (Exception e) {
                LOGGER.error("Помилка HLS завантаження", e);
                return null;
            }
        });
    }

    /**
     * Walks the data in fixed 188-byte packets starting at offset 0. A packet whose first byte is
     * not 0x47 is skipped, with no attempt to resync. Each header yields a 13-bit PID from bytes 1
     * and 2, the payload-unit-start flag 0x40 and the adaptation-field flag 0x20 in byte 3.
     * Example: bytes 47 41 00 give PID (0x01<<8)|0x00 = 256 with payload start set. The audio PID
     * comes from PAT then PMT, or else from the most frequent PID, and all of its payload bytes
     * are joined.
     */
    private byte[] extractAacFromTs(byte[] tsData) {
        try {
            java.io.ByteArrayOutputStream aacOut = new java.io.ByteArrayOutputStream();

            // Спробуємо через PMT знайти audio PID
            int audioPid = -1;

            // Шукаємо PAT (PID 0)
            for (int i = 0; i + 188 <= tsData.length; i += 188) {
                if (tsData[i] != 0x47) continue; // sync byte
                int pid = ((tsData[i+1] & 0x1F) << 8) | (tsData[i+2] & 0xFF);
                boolean payloadStart = (tsData[i+1] & 0x40) != 0;

                if (pid == 0 && payloadStart) {
                    // Парсим PAT, ищем PMT PID
                    int offset = i + 4;
                    if ((tsData[i+3] & 0x20) != 0) {
                        // adaptation field
                        int adaptLen = tsData[i+4] & 0xFF;
                        offset += adaptLen + 1;
                    }
                    // Only the pointer byte itself is skipped, so the section is read as starting
                    // right after it. Bytes 10 and 11 of the section are the PID of the first
                    // program entry only.
                    offset++; // pointer field
                    if (offset + 8 < tsData.length) {
                        int pmtPid = ((tsData[offset+10] & 0x1F) << 8) | (tsData[offset+11] & 0xFF);
                        // Шукаємо PMT
                        audioPid = findAudioPidInPmt(tsData, pmtPid);
                        // If that PMT gives no audio stream, the scan goes on to later PAT
                        // packets.
                        if (audioPid > 0) break;
                    }
                }
            }

            // Якщо не знайшли через PAT/PMT — беремо найчастіший PID
            if (audioPid < 0) {
                // Fallback used when no PAT was found or its PMT listed none of the stream types
                // accepted.
                audioPid = findAudioPidBruteForce(tsData);
            }

            if (audioPid < 0) {
                LOGGER.warn("Audio PID не знайдено в TS");
                return null;
            }

            LOGGER.info("Audio PID: {}", audioPid);

            // Витягуємо payload для цього PID
            for (int i = 0; i + 188 <= tsData.length; i += 188) {
                if (tsData[i] != 0x47) continue;
                int pid = ((tsData[i+1] & 0x1F) << 8) | (tsData[i+2] & 0xFF);
                if (pid != audioPid) continue;

                // The adaptation field's length byte does not count itself, hence the +1.
                int offset = i + 4;
                if ((tsData[i+3] & 0x20) != 0) {
                    // adaptation field
                    int adaptLen = tsData[i+4] & 0xFF;
                    offset += adaptLen + 1;
                }

                // PES header
                boolean payloadStart = (tsData[i+1] & 0x40) != 0;
                // A packet that starts a PES unit with start code 00 00 01 has 9 fixed header
                // bytes plus the length held in byte 8 skipped. Example: length 5 skips 14 bytes.
                // Continuation packets are copied whole after the TS header.
                if (payloadStart && offset + 9 < tsData.length) {
                    // Перевіряємо PES start code
                    if (tsData[offset] == 0x00 && tsData[offset+1] == 0x00 && tsData[offset+2] == 0x01) {
                        int pesHeaderLen = tsData[offset+8] & 0xFF;
                        offset += 9 + pesHeaderLen;
                    }
                }

                // Example: no adaptation field, with a PES header length of 5, puts offset at
                // i+18, leaving 170 payload bytes. A packet filled by its adaptation field adds
                // nothing.
                int payloadLen = (i + 188) - offset;
                if (payloadLen > 0 && offset < i + 188) {
                    aacOut.write(tsData, offset, payloadLen);
                }
            }

            // Null when no payload bytes were found for the PID.
            return aacOut.size() > 0 ? aacOut.toByteArray() : null;

        } catch (Exception e) {
            LOGGER.error("Помилка витягування AAC", e);
            return null;
        }
    }

    /**
     * Scans every packet carrying pmtPid and returns the PID of the first elementary stream whose
     * type is in the audio list. section_length comes from section bytes 1 and 2, and
     * program_info_length from bytes 10 and 11. The loop stops before the 4-byte CRC at
     * offset+3+sectionLen-4. Example: sectionLen 18 and programInfoLen 0 leave exactly one 5-byte
     * entry, from offset+12 to offset+17. Each entry is 5 bytes plus its ES_info length. Returns
     * -1 when no packet gives a match.
     */
    private int findAudioPidInPmt(byte[] tsData, int pmtPid) {
        for (int i = 0; i + 188 <= tsData.length; i += 188) {
            if (tsData[i] != 0x47) continue;
            int pid = ((tsData[i+1] & 0x1F) << 8) | (tsData[i+2] & 0xFF);
            if (pid != pmtPid) continue;

            int offset = i + 4;
            if ((tsData[i+3] & 0x20) != 0) {
                offset += (tsData[i+4] & 0xFF) + 1;
            }
            offset++; // pointer

            if (offset + 12 >= tsData.length) continue;
            int sectionLen = ((tsData[offset+1] & 0x0F) << 8) | (tsData[offset+2] & 0xFF);
            int programInfoLen = ((tsData[offset+10] & 0x0F) << 8) | (tsData[offset+11] & 0xFF);
            int esOffset = offset + 12 + programInfoLen;

            while (esOffset + 5 <= offset + 3 + sectionLen - 4) {
                int streamType = tsData[esOffset] & 0xFF;
                int esPid = ((tsData[esOffset+1] & 0x1F) << 8) | (tsData[esOffset+2] & 0xFF);
                // Audio stream types: 0x0F (ADTS AAC), 0x03/0x04 (MPEG audio), 0x11 (LATM AAC)
                if (streamType == 0x0F || streamType == 0x03 || streamType == 0x04 || streamType == 0x11) {
                    return esPid;
                }
                int esInfoLen = ((tsData[esOffset+3] & 0x0F) << 8) | (tsData[esOffset+4] & 0xFF);
                esOffset += 5 + esInfoLen;
            }
        }
        return -1;
    }

    /**
     * Counts packets per PID, leaving out 0 and 0x1FFF; the filter then also drops PID 1. Returns
     * the PID with most packets, or -1 when none are counted. On a tie, which of the tied PIDs
     * comes back depends on HashMap iteration order.
     */
    private int findAudioPidBruteForce(byte[] tsData) {
        // Знаходимо PID, який найчастіше зустрічається (крім 0 і 1)
        java.util.Map<Integer, Integer> pidCount = new java.util.HashMap<>();
        for (int i = 0; i + 188 <= tsData.length; i += 188) {
            if (tsData[i] != 0x47) continue;
            int pid = ((tsData[i+1] & 0x1F) << 8) | (tsData[i+2] & 0xFF);
            if (pid > 0 && pid < 0x1FFF) {
                pidCount.merge(pid, 1, Integer::sum);
            }
        }
        return pidCount.entrySet().stream()
                .filter(e -> e.getKey() > 1)
                .max(java.util.Map.Entry.comparingByValue())
                .map(java.util.Map.Entry::getKey)
                .orElse(-1);
    }

    /**
     * Reads the whole response into memory, with a 10 s connect and 15 s read timeout. An HTTP
     * error status makes getInputStream throw, so error statuses, like any other failure, give
     * null after logging.
     */
    private byte[] downloadBytes(String url) {
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            try (java.io.InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            LOGGER.error("Помилка завантаження сегменту {}: {}", url, e.getMessage());
            return null;
        }
    }

    private String resolveUrl(String base, String relative) {
        if (relative.startsWith("http")) return relative;
        try {
            return new URL(new URL(base), relative).toString();
        } catch (Exception e) {
            return relative;
        }
    }

    public CompletableFuture<File> downloadDirect(String trackUrl, String mp3Url, Consumer<Float> onProgress) {
        // Shares the cache directory and hash naming with downloadHls, so a track stored by either
        // is returned at once.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Path cacheDir = net.minecraft.class_310.method_1551().field_1697
                        .toPath().resolve("musicplayer").resolve("cache");
                java.nio.file.Files.createDirectories(cacheDir);

                String hash = Integer.toHexString(trackUrl.hashCode());
                File output = cacheDir.resolve(hash + ".mp3").toFile();

                if (output.exists()) {
                    if (onProgress != null) onProgress.accept(1.0f);
                    return output;
                }

                java.net.HttpURLConnection conn =
                        (java.net.HttpURLConnection) new URL(mp3Url).openConnection();
                conn.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                conn.connect();

                // -1 when the server sends no length; progress is then only reported as 1.0 at the
                // end. Example: total 1,000,000 after 250,000 bytes reports 0.25.
                long total = conn.getContentLengthLong();
                // The download goes to a .part file that takes the cache name only when complete,
                // so a broken download is never returned as a cached track.
                File partial = cacheDir.resolve(hash + ".part").toFile();
                try (java.io.InputStream in = conn.getInputStream();
                     java.io.FileOutputStream out = new java.io.FileOutputStream(partial)) {
                    byte[] buf = new byte[8192];
                    long downloaded = 0;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        downloaded += n;
                        if (total > 0 && onProgress != null) {
                            onProgress.accept((float) downloaded / total);
                        }
                    }
                    // A connection that closes early ends the stream without an error.
                    if (total > 0 && downloaded < total) {
                        throw new java.io.EOFException(downloaded + " з " + total + " байт");
                    }
                }
                // REPLACE_EXISTING lets the finished file take the name even if another download
                // created it in the meantime.
                java.nio.file.Files.move(partial.toPath(), output.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);

                LOGGER.info("Завантажено: {}", output.getName());
                if (onProgress != null) onProgress.accept(1.0f);
                return output;

            } catch (Exception e) {
                LOGGER.error("Помилка завантаження mp3", e);
                return null;
            }
        });
    }

    /**
     * Prefers ffmpeg.exe, then ffmpeg, in the field_1697 directory. Otherwise it returns the bare
     * name, which a process launcher would look up on the PATH.
     */
    private String getFfmpegPath() {
        Path gameDir = net.minecraft.class_310.method_1551().field_1697.toPath();
        File localExe = gameDir.resolve("ffmpeg.exe").toFile();
        File localBin = gameDir.resolve("ffmpeg").toFile();
        if (localExe.exists()) return localExe.getAbsolutePath();
        if (localBin.exists()) return localBin.getAbsolutePath();
        return "ffmpeg";
    }

    /**
     * Overload for API and script requests, using the short default user agent.
     */
    private String fetchUrl(String url) {
        return fetchUrl(url,
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
    }

    /**
     * GET with a 10 s connect and 15 s read timeout. Returns the body as UTF-8 text on status 200,
     * and null for any other final status or any exception, after logging.
     */
    private String fetchUrl(String url, String userAgent) {
        try {
            java.net.HttpURLConnection conn =
                    (java.net.HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent",
                    userAgent != null ? userAgent :
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            conn.setRequestProperty("Accept", "application/json, text/html, */*");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            conn.setInstanceFollowRedirects(true);

            int code = conn.getResponseCode();

            // A 301 or 302 that the connection did not follow itself, such as a change of
            // protocol, is followed here by a recursive call with the same user agent. Other 3xx
            // codes fall through to the non-200 null.
            if (code == 301 || code == 302) {
                String location = conn.getHeaderField("Location");
                if (location != null) return fetchUrl(location, userAgent);
            }

            if (code != 200) {
                LOGGER.warn("HTTP {} для {}", code, url);
                return null;
            }

            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine drops line endings and each line gets "\n", so CRLF bodies come back
                // with LF and a non-empty body always ends in "\n". An empty body gives "".
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append("\n");
                return sb.toString();
            }
        } catch (Exception e) {
            LOGGER.error("Помилка запиту до {}: {}", url, e.getMessage());
            return null;
        }
    }
}
