/*
 * Loads a binary IP location database into memory and answers lookups for dotted IPv4 strings.
 * loadContext must run before search, because it fills the prefix range tables, the packed 16-bit
 * suffix keys and the deduplicated content table that search reads. A lookup takes the first two
 * octets as an index into a 65536-entry prefix table, giving a record range. It then
 * binary-searches that range by the last two octets and maps the chosen record through its
 * three-byte content index to a result string. Each search first passes a license rate check.
 */
package com.alibaba.sec.client.geo;

import com.alibaba.sec.client.IpSearcher;
import com.alibaba.sec.codec.ByteCodec;
import com.alibaba.sec.codec.IpDataFormatter;
import com.alibaba.sec.config.Constants;
import com.alibaba.sec.context.IpGeoContext;
import com.alibaba.sec.domain.FastGeoConf;
import com.alibaba.sec.domain.FastMetaInfo;
import com.alibaba.sec.license.core.LicenseVerifier;
import com.alibaba.sec.license.exception.LicenseException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IpGeoDatabase implements IpSearcher {

   private static String noneMarker = "-1";
   private static String reservedText = "rFQd]2Xwl{Zy&Ex%";
   private static String separator = "^|^";
   private static int primaryWidth = 76;
   private static int secondaryWidth = 76;
   private static int radixBase = 16;
   private static int cacheWindowSeconds = 172800;
   private static int segmentWidth = 11;
   private static int segmentLimit = 12;
   private static long longCacheSeconds = 2592000L;

   private static final int blockSize = 65536;

   /**
    * Storage object for search index
    */
   private int[] prefixStarts;
   private int[] prefixEnds;
   private byte[] suffixBytes;
   private byte[] contentIndexBytes;
   private String[] contentTable;

   private LicenseVerifier licenseChecker;
   private boolean blockOnRateLimit;

   /**
    * Only the license client is taken here; all lookup tables stay null until loadContext runs.
    */
   public IpGeoDatabase(final IpGeoContext fastIPGeoContext) {
      licenseChecker = fastIPGeoContext.licenseClient;
   }

   @Override
   public final boolean loadContext(final IpGeoContext fastIPGeoContext) {
      FastGeoConf geoConf = fastIPGeoContext.geoConf;
      blockOnRateLimit = geoConf.isBlockedIfRateLimited();

      byte[] data = fastIPGeoContext.getData();

      // Slot a*256+b holds the first and last record index for addresses starting a.b, read as two
      // four-byte values from each eight-byte entry.
      prefixStarts = new int[blockSize];
      prefixEnds = new int[blockSize];
      for (int i = 0; i < blockSize; i++) {
         int entry = 1032 + (i << 3);
         prefixStarts[i] = (int) ByteCodec.readLong(data, entry);
         prefixEnds[i] = (int) ByteCodec.readLong(data, entry + 4);
      }

      // The four-byte value at 1024 is the record count, and the one at 1028 is the number of
      // distinct content strings.
      int recordSize = (int) ByteCodec.readLong(data, 1024);

      suffixBytes = new byte[(recordSize << 1)];
      contentTable = new String[(int) ByteCodec.readLong(data, 1028)];

      // Records follow the 1032-byte header and the 65536 eight-byte prefix entries
      final int contentStartLocPos = 525320;

      // Each nine-byte record starts with its two-byte suffix key, copied here so compareAt can
      // read record i at suffixBytes[2i].
      for (int i = 0; i < recordSize; i++) {
         int pos = contentStartLocPos + i * 9;
         suffixBytes[2 * i] = data[pos];
         suffixBytes[2 * i + 1] = data[pos + 1];
      }
      // The record's remaining seven bytes, a four-byte offset and a three-byte length, start two
      // bytes into it.
      contentIndexBytes = loadContents(fastIPGeoContext, data, contentStartLocPos + 2, 9, recordSize, contentTable);
      return true;
   }

   /**
    * Fills contentTable with the parsed content of the records and returns each record's index into it,
    * packed as three bytes. Record i's four-byte content offset stands at firstOffsetPos + i * recordWidth,
    * followed by its three-byte content length.
    */
   static byte[] loadContents(final IpGeoContext fastIPGeoContext, final byte[] data, final int firstOffsetPos,
         final int recordWidth, final int recordSize, final String[] contentTable) {
      FastGeoConf geoConf = fastIPGeoContext.geoConf;
      byte[] contentIndexBytes = new byte[recordSize * 3];

      int index = 0;
      int[] contentIndex = new int[recordSize];
      Map<String, String> contentMappings = new HashMap<>();
      Map<String, Integer> contentIndexMappings = new HashMap<>();
      String id = fastIPGeoContext.licenseClient.getId();
      String version = fastIPGeoContext.metaInfo.getVersion();
      FastMetaInfo metaInfo = fastIPGeoContext.metaInfo;

      for (int i = 0; i < recordSize; i++) {
         int pos = firstOffsetPos + i * recordWidth;
         int offset = (int) ByteCodec.readLong(data, pos);
         int length = ByteCodec.readMedium(data, pos + 4);
         // Records with zero offset and length get no content and keep content index 0.
         if (offset == 0 && length == 0) {
            continue;
         }
         String rawContent = new String(Arrays.copyOfRange(data, offset, offset + length), Constants.utf8Charset);
         String content;
         // Each distinct raw string is parsed once, and the result is reused for repeats.
         if (contentMappings.containsKey(rawContent)) {
            content = contentMappings.get(rawContent);
         } else {
            content = IpDataFormatter.parseContent(version, id, rawContent, metaInfo.getStoredProperties(), geoConf.getProperties());
            contentMappings.put(rawContent, content);
         }

         // Equal parsed strings share one table slot. Once the table is full, new strings are not
         // stored and those records keep index 0.
         if (!contentIndexMappings.containsKey(content)) {
            if (index <= contentTable.length - 1) {
               contentTable[index] = content;
               contentIndexMappings.put(content, index);
               contentIndex[i] = index;
               index++;
            }
         } else {
            contentIndex[i] = contentIndexMappings.get(content);
         }
      }

      // Indexes are stored big-endian in three bytes, so values must stay below 2^24.
      for (int i = 0; i < contentIndex.length; i++) {
         int value = contentIndex[i];
         int pos = 3 * i;
         contentIndexBytes[pos++] = (byte) (value >> 16);
         contentIndexBytes[pos++] = (byte) (value >> 8);
         contentIndexBytes[pos] = (byte) value;
      }
      return contentIndexBytes;
   }

   /**
    * Specific function to search location
    */
   @Override
   public final String search(final String ip) throws LicenseException {
      // Either waits for a permit or only checks the limit, depending on the configured blocking
      // flag.
      if (blockOnRateLimit) {
         licenseChecker.acquirePermit();
      } else {
         licenseChecker.checkRateLimit();
      }

      int firstDotIndex = ip.indexOf(".");
      int firstSegmentInt = parseSegment(ip, 0, firstDotIndex - 1);

      int secondDotIndex = ip.indexOf(".", firstDotIndex + 1);
      int secondSegmentInt = parseSegment(ip, firstDotIndex + 1, secondDotIndex - 1);

      int prefixSegmentsInt = (firstSegmentInt << 8) + secondSegmentInt;

      int start = prefixStarts[prefixSegmentsInt];
      int end = prefixEnds[prefixSegmentsInt];
      int suffix = parseSuffix(ip, 0, secondDotIndex + 1);

      int targetLineIndex;
      // An empty range of one record needs no search.
      if (start != end) {
         targetLineIndex = findSuffixIndex(start, end, suffix);
      } else {
         targetLineIndex = end;
      }

      // The record index times three gives the byte offset of its content index.
      int index = ByteCodec.readMedium(contentIndexBytes, (targetLineIndex << 1) + targetLineIndex);
      return contentTable[index];
   }

   /**
    * Binary search over [start, end], which assumes ascending keys. It returns an exact match, or
    * else the point where low meets high: the first index whose key exceeds suffix, or end if none
    * does.
    */
   private int findSuffixIndex(final int start, final int end, final int suffix) {
      int low = start;
      int high = end;

      int mid = 0;
      while (low <= high) {
         if (low == high) {
            return high;
         }

         mid = (low + high) >> 1;
         int comparedResult = compareAt(mid, suffix);

         switch (comparedResult) {
            case -1:
               low = mid + 1;
               break;
            case 0:
               return mid;
            case 1:
               // high stays at mid rather than mid-1 because mid may be the first larger key.
               high = mid;
               break;
            default:
               break;
         }
      }

      return mid;
   }

   /**
    * Starting at i, each octet is shifted into result until the last one, which has no following
    * dot and is read up to the end of the string.
    */
   private int parseSuffix(final String ip, int result, int i) {
      int dotIndex;
      do {
         int num;
         dotIndex = ip.indexOf(".", i) - 1;
         if (dotIndex >= 0) {
            num = parseSegment(ip, i, dotIndex);
         } else {
            num = parseSegment(ip, ip.lastIndexOf(".") + 1, ip.length() - 1);
         }
         result = result << 8 | (num & 0xFF);
         // dotIndex is one before the dot, so adding two skips past it. On the last octet,
         // dotIndex is negative and the loop stops.
         i = dotIndex + 2;
      } while (dotIndex >= 0);

      return result;
   }

   /**
    * Digits are weighted 100, 10 and 1 counting back from endIndex, so "192" gives 100*1+10*9+2 =
    * 192.
    */
   private static int parseSegment(final String ip, final int startIndex, final int endIndex) {
      int num = 0;
      for (int i = startIndex; i <= endIndex; i++) {
         int radix = (i == endIndex) ?
            1 : ((i == endIndex - 1) ? 10 : 100);
         num += radix * (ip.charAt(i) - '0');
      }
      return num;
   }

   private int compareAt(final int index, final int suffix) {
      // Masking undoes byte sign extension, so the key is an unsigned 0 to 65535 value.
      int value = ((suffixBytes[index << 1] << 8) & 0xFF00) | (suffixBytes[(index << 1) + 1] & 0xFF);
      if (value > suffix) {
         return 1;
      } else if (value == suffix) {
         return 0;
      } else {
         return -1;
      }
   }

   public IpGeoDatabase() {}
}
