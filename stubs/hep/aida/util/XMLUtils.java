// Stand-in for the AIDA XMLUtils: writes a data point set as an XML string.
package hep.aida.util;

import java.io.IOException;

import hep.aida.IDataPointSet;
import hep.aida.IManagedObject;
import hep.aida.IMeasurement;

public class XMLUtils {

    private XMLUtils() {
    }

    /** Writes a data point set; any other kind of object gives an IOException. */
    public static String createXMLString(IManagedObject obj) throws IOException {
        if (!(obj instanceof IDataPointSet)) {
            throw new IOException("Cannot write " + (obj == null ? "null" : obj.getClass().getName()) + " as XML");
        }
        IDataPointSet dps = (IDataPointSet) obj;
        StringBuilder sb = new StringBuilder();
        sb.append("<dataPointSet name=\"").append(escape(obj.name()))
          .append("\" title=\"").append(escape(dps.title()))
          .append("\" dimension=\"").append(dps.dimension()).append("\">\n");
        for (int i = 0; i < dps.size(); i++) {
            sb.append("  <dataPoint>\n");
            for (int c = 0; c < dps.dimension(); c++) {
                IMeasurement m = dps.point(i).coordinate(c);
                sb.append("    <measurement value=\"").append(escape(Double.toString(m.value())))
                  .append("\" errorPlus=\"").append(escape(Double.toString(m.errorPlus())))
                  .append("\" errorMinus=\"").append(escape(Double.toString(m.errorMinus())))
                  .append("\"/>\n");
            }
            sb.append("  </dataPoint>\n");
        }
        sb.append("</dataPointSet>\n");
        return sb.toString();
    }

    private static String escape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
