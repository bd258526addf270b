package com.alibaba.sec.client.geo;

import com.alibaba.sec.client.IpSearcher;
import com.alibaba.sec.codec.ByteCodec;
import com.alibaba.sec.context.IpGeoContext;
import com.alibaba.sec.license.core.LicenseVerifier;
import com.alibaba.sec.license.exception.LicenseException;
import com.google.common.net.InetAddresses;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

public class Ipv6Searcher implements IpSearcher {

   private static final int addressWidth = 16;

   /**
    * Storage object for search index
    */
   private byte[] addressBytes;
   private byte[] contentIndexBytes;
   private String[] contentTable;
   private int recordSize;

   private LicenseVerifier licenseChecker;
   private boolean blockOnRateLimit;

   public Ipv6Searcher(final IpGeoContext fastIPGeoContext) {
      licenseChecker = fastIPGeoContext.licenseClient;
   }

   @Override
   public final boolean loadContext(final IpGeoContext fastIPGeoContext) {
      blockOnRateLimit = fastIPGeoContext.geoConf.isBlockedIfRateLimited();

      byte[] data = fastIPGeoContext.getData();

      // The 1032-byte header is IpGeoDatabase's: offset 1024 holds the record count and 1028 the
      // content table size.
      recordSize = (int) ByteCodec.readLong(data, 1024);
      addressBytes = new byte[recordSize * addressWidth];
      contentTable = new String[(int) ByteCodec.readLong(data, 1028)];

      // Records follow the header, ascending by address. Each is 23 bytes: the 16-byte last address
      // of its range, a four-byte content offset and a three-byte content length.
      final int recordStartPos = 1032;
      final int recordWidth = 23;
      for (int i = 0; i < recordSize; i++) {
         System.arraycopy(data, recordStartPos + i * recordWidth, addressBytes, i * addressWidth, addressWidth);
      }
      contentIndexBytes = IpGeoDatabase.loadContents(fastIPGeoContext, data, recordStartPos + addressWidth,
            recordWidth, recordSize, contentTable);
      return true;
   }

   /**
    * Specific function to search location; text that is not an IPv6 address is refused.
    */
   @Override
   public final String search(final String ip) throws LicenseException {
      // The rate limit is applied before the address is parsed.
      if (blockOnRateLimit) {
         licenseChecker.acquirePermit();
      } else {
         licenseChecker.checkRateLimit();
      }

      InetAddress address = InetAddresses.forString(ip);
      if (!(address instanceof Inet6Address)) {
         throw new IllegalArgumentException(String.format("not an IPv6 address: %s", ip));
      }
      byte[] target = address.getAddress();

      // Lower-bound search: the first record whose last address is not below the target, or the
      // last record when all are below.
      int low = 0;
      int high = recordSize - 1;
      while (low < high) {
         int mid = (low + high) >>> 1;
         if (Arrays.compareUnsigned(addressBytes, mid * addressWidth, (mid + 1) * addressWidth, target, 0, addressWidth) < 0) {
            low = mid + 1;
         } else {
            high = mid;
         }
      }

      int index = ByteCodec.readMedium(contentIndexBytes, (low << 1) + low);
      return contentTable[index];
   }
}
