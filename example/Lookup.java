/*
 * Opens the shared client for the license and data file paths in the first two arguments, then
 * prints each later argument, normalized, beside its search result.
 */
import com.alibaba.sec.client.FastIPGeoClient;
import com.alibaba.sec.domain.FastGeoConf;

// Usage: Lookup LICENSE_FILE DATA_FILE ADDRESS... ; prints each address with its JSON.
public class Lookup {
    public static void main(String[] args) throws Exception {
        FastGeoConf conf = new FastGeoConf();
        conf.setLicenseFilePath(args[0]);
        conf.setDataFilePath(args[1]);
        FastIPGeoClient client = FastIPGeoClient.getSingleton(conf);
        for (int i = 2; i < args.length; i++) {
            String ip = FastIPGeoClient.normalize(args[i]);
            System.out.println(ip + " " + client.search(ip));
        }
    }
}
