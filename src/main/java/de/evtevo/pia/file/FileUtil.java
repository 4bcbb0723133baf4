package de.evtevo.pia.file;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;
import de.evtevo.jm.geo.map.PointType;

import org.xmlpull.v1.XmlSerializer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * File access of Pia: serialized objects and GPX export.
 */
public class FileUtil {

  private static final String GPX_NS = "http://www.topografix.com/GPX/1/1";

  private FileUtil() {
  }

  /**
   * Writes one object by Java serialization.
   *
   * @param file the file to write
   * @param value the object
   * @param name name of the object, for messages
   * @param append {@code true} to append to the file, else its content is replaced
   * @throws IllegalStateException if writing fails
   */
  public static void writeObject(File file, Serializable value, String name, boolean append) {
    try (ObjectOutputStream out = new ObjectOutputStream(
        new BufferedOutputStream(new FileOutputStream(file, append)))) {
      out.writeObject(value);
    } catch (IOException e) {
      throw new IllegalStateException("can't write " + name + " to " + file.getAbsolutePath(), e);
    }
  }

  /**
   * Reads the (first) object of a file written by {@link #writeObject(File, Serializable, String, boolean)}.
   *
   * @param file the file to read
   * @param name name of the object, for messages
   * @return the object read, which may be {@code null}
   * @throws IllegalStateException if the file is missing or reading fails
   */
  public static Object readObject(File file, String name) {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
      return in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException("can't read " + name + " from " + file.getAbsolutePath(), e);
    }
  }

  /**
   * The download folder, created if missing.
   *
   * @param context the context
   * @param appSpecific {@code true} for the app's own download folder on external storage, else the
   *          shared download folder
   */
  public static File downloadDirFor(Context context, boolean appSpecific) {
    File dir = appSpecific ? context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                           : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    // the shared folder may not exist yet
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Writes a GPX 1.1 file with metadata, one waypoint per location, the routes and the tracks.
   *
   * @param time creation time in milliseconds since 1970
   * @param types the point type of each location, written as its {@code <type>}
   * @param routes lines written as {@code <rte>}, or {@code null}
   * @param tracks lines written as {@code <trk>}, or {@code null}
   * @throws IOException if writing fails
   */
  public static void writeGPX(File file, String creator, String name, String description,
                              String author, long time, LocationInfo[] locations, PointType[] types,
                              LocationPath[] routes, LocationPath[] tracks) throws IOException {
    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
      XmlSerializer xml = Xml.newSerializer();
      xml.setOutput(out, "UTF-8");
      xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
      xml.startDocument("UTF-8", null);
      xml.setPrefix("", GPX_NS);
      xml.startTag(GPX_NS, "gpx");
      xml.attribute(null, "version", "1.1");
      xml.attribute(null, "creator", creator);
      xml.startTag(GPX_NS, "metadata");
      text(xml, "name", name);
      text(xml, "desc", description);
      if (author != null) {
        xml.startTag(GPX_NS, "author");
        text(xml, "name", author);
        xml.endTag(GPX_NS, "author");
      }
      text(xml, "time", utc.format(new Date(time)));
      xml.endTag(GPX_NS, "metadata");
      for (int i = 0; i < locations.length; i++) {
        LocationInfo location = locations[i];
        xml.startTag(GPX_NS, "wpt");
        xml.attribute(null, "lat", decimal(location.lat()));
        xml.attribute(null, "lon", decimal(location.lon()));
        if (location.timestamp() != LocationInfo.NO_TIMESTAMP) {
          text(xml, "time", utc.format(new Date(location.timestamp())));
        }
        text(xml, "name", location.name());
        text(xml, "desc", location.description());
        if (types != null && types[i] != null) {
          text(xml, "type", types[i].name());
        }
        xml.endTag(GPX_NS, "wpt");
      }
      writePaths(xml, routes, "rte", null, "rtept");
      writePaths(xml, tracks, "trk", "trkseg", "trkpt");
      xml.endTag(GPX_NS, "gpx");
      xml.endDocument();
    }
  }

  private static void writePaths(XmlSerializer xml, LocationPath[] paths, String tag,
                                 String segmentTag, String pointTag) throws IOException {
    if (paths == null) {
      return;
    }
    for (LocationPath path : paths) {
      xml.startTag(GPX_NS, tag);
      text(xml, "name", path.name());
      text(xml, "desc", path.description());
      if (segmentTag != null) {
        xml.startTag(GPX_NS, segmentTag);
      }
      double[] coordinates = path.coordinates();
      for (int i = 0; i + 1 < coordinates.length; i += 2) {
        xml.startTag(GPX_NS, pointTag);
        xml.attribute(null, "lat", decimal(coordinates[i]));
        xml.attribute(null, "lon", decimal(coordinates[i + 1]));
        xml.endTag(GPX_NS, pointTag);
      }
      if (segmentTag != null) {
        xml.endTag(GPX_NS, segmentTag);
      }
      xml.endTag(GPX_NS, tag);
    }
  }

  /** GPX wants decimals without exponent. */
  private static String decimal(double value) {
    return BigDecimal.valueOf(value).toPlainString();
  }

  private static void text(XmlSerializer xml, String tag, String value) throws IOException {
    if (value != null) {
      xml.startTag(GPX_NS, tag);
      xml.text(value);
      xml.endTag(GPX_NS, tag);
    }
  }

}
