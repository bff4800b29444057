/*
 * Reads a system model from a URL, choosing the parser by how the URL text ends. XML files go
 * through XmlReader; .xta and .ta files go through XtaReader. For .xta, a companion layout file is
 * applied when one exists. The factory passed in is handed to the reader to build elements.
 * exportEps reuses load to write one named template as EPS to standard output.
 */
package unnamed;

import com.talvitec.util.error.InfoError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.stream.XMLStreamException;

/**
  Handles loading a system model from file.
*/

public final class ModelLoader {

  /**
   * Receives the notice about a missing layout file; when null, the notice goes to standard error
   * instead.
   */
  public InfoError infoSink;

  public ModelLoader() {
    this(null);
  }

  public ModelLoader(InfoError infoSink) {
    this.infoSink = infoSink;
  }


  /**
   * Stream errors from the XML reader are rethrown as IOException with the same message, and the
   * stream is closed on every path.
   */
  private static Document loadXml(URL url, Element factory) throws IOException {
    InputStream is = url.openStream();
    try {
      XmlReader xmlReader = new XmlReader(is);
      return xmlReader.read(factory);
    } catch (XMLStreamException e) {
      throw new IOException(e.getMessage());
    } finally {
      is.close();
    }
  }

  /**
   * Parse failures, and layout failures other than a missing file, are rethrown as IOException
   * carrying only the message.
   */
  private Document loadXta(URL url, Element factory) throws IOException {
    InputStream is = url.openStream();
    try {
      try {
        XtaReader reader = new XtaReader(is);
        Document system = reader.parse(factory);

        String urlString = url.toString();

        // Only .xta input looks for layout. The last four characters are swapped for .ugi, so
        // file:/m/a.xta looks for file:/m/a.ugi. A .ta file gets no layout step and no notice.
        if (StringUtil.endsWith(urlString, ".xta")) {
          final String path = urlString.substring(0, urlString.length() - 4) +
                  ".ugi";
          try {
            InputStream layoutStream = new URL(path).openStream();
            try {
              LayoutReader layoutReader = new LayoutReader(layoutStream);
              layoutReader.applyTo(system);
            } finally {
              layoutStream.close();
            }
          }
          catch (FileNotFoundException e) {
            if (infoSink == null) {
              System.err.println(path + " file not found: " + e);
            }
            else {
              infoSink.report("Graphics information file (the .ugi-file) not" +
                      "\nfound. Using default grid layout instead.");
            }
          }
        }
        return system;
      } catch (Exception ex) {
        throw new IOException(ex.getMessage());
      }
    } finally {
      is.close();
    }
  }

  private Document loadDefault(URL url) throws IOException {
    return load(url, new LayoutSettings());
  }

  /**
   * The match is on the whole URL text, so a query or fragment after the file name makes the
   * extension unrecognised and raises IOException.
   */
  public Document load(URL url, Element factory)
          throws IOException {
    Document document;
    String urlString = url.toString();
    if (StringUtil.endsWith(urlString, ".xml")) {
      document = loadXml(url, factory);
    } else if (StringUtil.endsWith(urlString, ".xta")
            || StringUtil.endsWith(urlString, ".ta")) {
      document = loadXta(url, factory);
    } else {
      throw new IOException("The file extension was not recognised. Only .xml, .xta and .ta files are supported.");
    }
    return document;
  }

  /**
   * Loads with a LayoutSettings instance as the factory and walks the template list to the first
   * one whose name matches. It then makes two visits: PostscriptWriter computes the bounds, and
   * EpsExporter uses them while writing to standard output. Failures are printed to standard error
   * rather than thrown.
   */
  public void exportEps(URL url, String templateName) {
      try {
        Document system = loadDefault(url);
        Template template = system.getFirstTemplate();
        while (template != null) {
          if (template.getValue("name").equals(templateName)) {
            break;
          }
          template = (Template) template.next;
        }
        if (template == null) {
          System.err.println("Template " + templateName +
                  " not found for EPS export.");
          return;
        }
        PostscriptWriter bounds = new PostscriptWriter();
        template.accept(bounds);
        template.accept(new EpsExporter(System.out, url.getFile(),
                                   bounds.getResult()));
      } catch (Exception e) {
        System.err.println(
            "Error saving template as Postscript: " + e);
      }
    }

}
