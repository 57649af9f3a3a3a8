/*
 * Keeps a fixed catalogue of third-party libraries and works out, while the class is being loaded,
 * which of them are actually present on the classpath. Each entry has a display name, a web
 * address, a licence text resource and the jar file names that belong to it. The static
 * initialiser first collects the file names of the jars visible to the context class loader. It
 * then walks the class's own static fields by reflection and marks an entry as used when one of
 * its jar names is among those files or it carries the marker "NONE". The results are kept in
 * name-sorted, unmodifiable collections: getUsedBibs exposes the used set, and getLicenceString
 * loads one entry's licence text on demand.
 */
package de.talvano.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

/**
 * The constructor is private, so instances exist only as the static constants below. The ordering
 * defined in compareTo is what lets those instances sit in the TreeSets built during class
 * initialisation.
 */
public class ExternalBib implements Comparable
{
    private static final Logger LOG = Logger.getLogger( ExternalBib.class );
    /**
     * Each constant passes the display name, the web address, the licence resource name and then
     * one or more jar file names. These constants must stay above the static block, because static
     * initialisers run in textual order and the block reads these fields by reflection; a field
     * read before its initialiser has run would be null.
     */
    private static final ExternalBib ACTIVATION = new ExternalBib( "Activation", "http://java.sun.com/javase/technologies/desktop/javabeans/jaf/index.jsp", "activation.txt", "activation-1.1.1.jar" );
    private static final ExternalBib ANNOTATIONS = new ExternalBib( "Annotations", "http://www.jetbrains.com", "annotations.txt", "annotations.jar" );
    private static final ExternalBib APACHE_COMMONS = new ExternalBib( "Apache Commons", "http://jakarta.apache.org/commons/", "apache_v2.txt", "commons-beanutils-1.6.1.jar", "commons-codec-1.10.jar", "commons-collections-2.1.jar", "commons-digester-1.5.jar", "commons-fileupload-1.0.jar", "commons-io-2.4.jar", "commons-lang3-3.6.jar", "commons-logging-1.2.jar" );
    private static final ExternalBib APACHE_XERCES = new ExternalBib( "Apache Xerces", "http://xerces.apache.org/", "apache_v2.txt", "xercesImpl-2.6.2.jar", "xml-apis-1.3.04.jar" );
    private static final ExternalBib APACHE_XML_GRAPHICS = new ExternalBib( "Apache XML Graphics Commons", "https://xmlgraphics.apache.org/commons/", "apache_v2.txt", "xmlgraphics-commons-1.3.1.jar" );
    private static final ExternalBib APACHE_XMLRPC = new ExternalBib( "Apache XML-RPC", "http://ws.apache.org/xmlrpc/", "apache_v2.txt","xmlrpc-client-3.1.jar","xmlrpc-common-3.1.jar","xmlrpc-server-3.1.jar","ws-commons-util-1.0.2.jar" );
    private static final ExternalBib BATIK = new ExternalBib( "Batik AWT Util", "http://xml.apache.org/batik/", "apache_v2.txt", "batik-anim-1.7.jar", "batik-awt-util.jar", "batik-bridge-1.7.jar", "batik-css-1.7.jar", "batik-dom-1.7.jar", "batik-ext-1.7.jar", "batik-extension-1.7.jar", "batik-gvt-1.7.jar", "batik-js-1.7.jar", "batik-parser-1.7.jar", "batik-script-1.7.jar", "batik-svg-dom-1.7.jar", "batik-svggen-1.7.jar", "batik-transcoder-1.7.jar", "batik-util-1.7.jar", "batik-xml-1.7.jar" );
    private static final ExternalBib BCPROV = new ExternalBib( "BCProv", "http://www.bouncycastle.org/", "bcprov.txt", "bcprov-jdk14-138.jar" );
    private static final ExternalBib BSF = new ExternalBib( "BSF", "http://jakarta.apache.org/bsf/", "apache_v2.txt", "bsf-2.3.0.jar" );
    /**
     * The jar name "NONE" makes the static block count this entry as used whether or not any jar
     * is found.
     */
    private static final ExternalBib DEJAVU = new ExternalBib( "DejaVu-Font", "http://dejavu-fonts.org/", "dejavu.txt", "NONE" );
    private static final ExternalBib DOCX4J = new ExternalBib( "docx4j", "http://www.docx4java.org/", "apache_v2.txt", "docx4j-2.8.1.jar" );
    private static final ExternalBib FASTMD5 = new ExternalBib( "FastMD5", "http://www.twmacinta.com/myjava/fast_md5.php", "fastmd5.txt", "fast-md5-2.5.jar" );
    private static final ExternalBib HAMCREST = new ExternalBib( "Hamcrest", "http://hamcrest.org/", "hamcrest.txt", "hamcrest-core-1.3.jar" );
    private static final ExternalBib HSQLDB = new ExternalBib( "HSqlDB", "http://hsqldb.org/", "hsqldb.txt", "hsqldb-2.3.4.jar" );
    private static final ExternalBib HTTPUNIT = new ExternalBib( "HttpUnit", "http://httpunit.sourceforge.net/", "apache_v2.txt", "httpunit-1-6.jar", "nekohtml-0.8.1.jar" );
    private static final ExternalBib ITEXT = new ExternalBib( "iText", "http://itextpdf.com/", "mpl_v11.txt", "iText-2.1.6.jar", "iTextAsian.jar", "iText-rtf-2.1.6.jar" );
    private static final ExternalBib JAI = new ExternalBib( "JAI", "https://java.net/projects/jai/", "jai.txt", "jai_codec.jar", "jai_core.jar" );
    private static final ExternalBib JAI_IMAGEIO = new ExternalBib( "JAI-ImageIO", "https://java.net/projects/jai-imageio/", "jai_imageio.txt", "jai_imageio.jar" );
    private static final ExternalBib JAKARTA_ORO = new ExternalBib( "ORO", "http://jakarta.apache.org/oro/", "apache_v2.txt", "jakarta-oro-2.0.6.jar" );
    private static final ExternalBib JARGS = new ExternalBib( "jArgs", "http://jargs.sourceforge.net/", "jargs.txt", "jargs-1.0.jar" );
    private static final ExternalBib JAVACSV = new ExternalBib( "JavaCSV", "http://sourceforge.net/projects/javacsv/", "javacsv.txt", "javacsv.jar" );
    private static final ExternalBib JAVASSIST = new ExternalBib( "javassist", "http://www.jboss.org/javassist", "mpl_v11.txt", "javassist.jar" );
    private static final ExternalBib JAVASYSMON = new ExternalBib( "JavaSysMon", "https://github.com/jezhumble/javasysmon", "javasysmon.txt", "javasysmon-0.3.3.jar" );
    private static final ExternalBib JAVAX_SERVLET = new ExternalBib( "Javax Servlet", "http://java.com", "cddl_v1.txt", "javax.servlet.jar");
    private static final ExternalBib JEUCLID = new ExternalBib( "jeuclid", "http://www.sourceforge.net/projects/jeuclid/", "jeuclid.txt", "jeuclid-core-3.1.14.jar", "jcip-annotations-1.0.jar" );
    private static final ExternalBib JBCRYPT = new ExternalBib( "jBCrypt", "http://www.mindrot.org/projects/jBCrypt/", "jbcrypt.txt", "NONE" );
    private static final ExternalBib JIMI = new ExternalBib( "jimi", "http://java.sun.com/products/jimi/", "jimi.txt", "jimi.jar" );
    private static final ExternalBib JSONBEANS = new ExternalBib( "jsonbeans", "http://code.google.com/p/jsonbeans/", "jsonbeans.txt", "jsonbeans-0.6-08.09.2014.jar" );
    private static final ExternalBib JSONSIMPLE = new ExternalBib( "json-simple", "http://code.google.com/p/json-simple/", "apache_v2.txt", "json-simple-1.1.1.jar" );
    private static final ExternalBib JWEBUNIT = new ExternalBib( "JWebUnit", "https://jwebunit.github.io/jwebunit/", "jwebunit.txt", "jwebunit-1.2.jar" );
    private static final ExternalBib JUNIT = new ExternalBib( "JUnit", "http://junit.org/", "eclipse_v1.txt", "junit-4.12.jar" );
    private static final ExternalBib LIBSVM = new ExternalBib( "libsvm", "http://www.csie.ntu.edu.tw/~cjlin/libsvm/", "libsvm.txt", "libsvm.jar" );
    private static final ExternalBib LOG4J = new ExternalBib( "Log4J", "http://logging.apache.org/log4j/1.2/index.html", "apache_v2.txt", "log4j-1.2.13.jar" );
    private static final ExternalBib MAIL = new ExternalBib( "Javamail", "http://java.sun.com/products/javamail/", "mail.txt", "mail-1.4.1.jar" );
    private static final ExternalBib MIGLAYOUT = new ExternalBib( "MiG Layout", "http://www.miglayout.com/", "miglayout.txt", "miglayout-core-4.2.jar", "miglayout-ideutil-4.2.jar", "miglayout-swing-4.2.jar" );
    private static final ExternalBib OGNL = new ExternalBib( "OGNL", "http://www.opensymphony.com/ognl/", "ognl.txt", "ognl-2.6.3.jar" );
    private static final ExternalBib ORG_MORTBAY_JETTY = new ExternalBib( "Jetty", "http://www.eclipse.org/jetty/", "apache_v2.txt", "org.mortbay.jetty.jar" );
    private static final ExternalBib POSTGRESQL = new ExternalBib( "Postgres-JDBC", "http://jdbc.postgresql.org/", "postgresql.txt", "postgresql-9.0-801.jdbc4.jar" );
    private static final ExternalBib RECAPTCHA = new ExternalBib( "ReCaptcha4J", "http://code.google.com/intl/de/apis/recaptcha/docs/java.html", "apache_v2.txt", "recaptcha4j-0.0.7.jar" );
    private static final ExternalBib SNUGGLETEX = new ExternalBib( "SnuggleTeX", "http://www.ph.ed.ac.uk/snuggletex/", "snuggletex.txt", "snuggletex-core-1.2.2.jar" );
    private static final ExternalBib SQLJDBC = new ExternalBib( "Microsoft JDBC Driver for SQL Server", "https://msdn.microsoft.com/en-us/library/mt484311(v=sql.110).aspx", "sqljdbc.txt", "sqljdbc4.jar" );
    private static final ExternalBib TAPESTRY = new ExternalBib( "Tapestry", "http://jakarta.apache.org/tapestry/", "apache_v2.txt", "tapestry-3.0.4.jar", "tapestry-contrib-3.0.4.jar" );
    private static final ExternalBib TWELVE_MONKEYS = new ExternalBib( "TwelveMonkeys", "https://github.com/haraldk/TwelveMonkeys", "twelvemonkeys.txt", "twelvemonkeys-common-image-3.8.1.jar", "twelvemonkeys-common-io-3.8.1.jar", "twelvemonkeys-common-lang-3.8.1.jar", "twelvemonkeys-imageio-core-3.8.1.jar", "twelvemonkeys-imageio-jpeg-3.8.1.jar", "twelvemonkeys-imageio-metadata-3.8.1.jar", "twelvemonkeys-imageio-tiff-3.8.1.jar" );
    private static final ExternalBib XSTREAM = new ExternalBib( "XStream", "http://x-stream.github.io/", "xstream.txt", "xstream-1.4.7.jar" );
    private static final ExternalBib ZXING = new ExternalBib( "ZXing", "http://code.google.com/p/zxing/", "apache_v2.txt", "zxing-core-2.2.jar", "zxing-javase-2.2.jar" );

    /**
     * Liste aller tatsächlich verwendeten Bibliotheken.
     */
    private static Collection<ExternalBib> usedBibs;
    /**
     * Liste aller Bibliotheken.
     */
    private static Collection<ExternalBib> allBibs;
    /**
     * The name is the sort key used by compareTo, so two entries whose names compare as equal
     * collapse into one inside the TreeSets.
     */
    private String name;
    private String url;
    /**
     * The name is resolved relative to the package of Stuff when getLicenceString loads it, so a
     * plain name such as "x.txt" must lie in that package's resource folder.
     */
    private String licFileName;
    /**
     * These are bare file names without a path. They are compared for exact equality with the last
     * path segment of each classpath URL, so a jar with a different version suffix in its name
     * does not match.
     */
    @NonNls
    private String libFiles[];

    /**
     * Runs once, when the class is initialised; afterwards both collections are fixed for the rest
     * of the run.
     */
    static
    {
        // The jar names are held in a set, so the same jar reached through two URLs is counted
        // once.
        SortedSet<String> jars = new TreeSet<>();
        // nach den Bibliotheken forschen, die geladen wurden
        try
        {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            URL urls[];
            // A URLClassLoader can report its URLs directly. For any other loader type, the jars
            // are found only through the manifests they contain.
            if ( cl instanceof URLClassLoader )
            {
                urls = getURLs( (URLClassLoader) cl );
            }
            else
            {
                urls = getJarUrlsFromManifests( cl );
            }
            for ( URL u : urls )
            {
                String path = u.getPath();
                String jarName;
                // The file name is everything after the last slash. For example, the path
                // "/app/lib/foo-1.0.jar" gives "foo-1.0.jar", while a class folder "/app/classes/"
                // gives an empty name that the suffix check below drops.
                int p = path.lastIndexOf( "/" );
                if ( p == -1 )
                {
                    jarName = path;
                }
                else
                {
                    jarName = path.substring( p + 1 );
                }
                LOG.debug( jarName );
                if ( jarName.endsWith( ".jar" ) || jarName.endsWith( ".zip" ))
                {
                    jars.add( jarName );
                }
            }
        }
        catch ( IOException ignored )
        {
            // If reading the manifests fails, the error is logged and matching continues with
            // whatever jar names were gathered so far. Entries marked "NONE" are still counted as
            // used.
            LOG.error( ignored );
        }
        // These locals shadow the static fields of the same names, which is why the assignments at
        // the end of the block qualify the fields with the class name.
        Collection<ExternalBib> usedBibs = new TreeSet<>();
        Collection<ExternalBib> allBibs = new TreeSet<>();
        // alle Felder der Klasse durchgehen
        for ( Field f : ExternalBib.class.getDeclaredFields() )
        {
            // Ist dieses Feld vom Typ ExternalBib?
            if ( f.getType().equals( ExternalBib.class ) )
            {
                try
                {
                    // dann auslesen und mit den geladenen Bibliotheken vergleichen
                    ExternalBib externalBib = (ExternalBib) f.get( ExternalBib.class );
                    // The TreeSet orders entries by compareTo and keeps only the first of any
                    // entries that compare as equal.
                    allBibs.add( externalBib );
                    // One matching jar is enough to count the whole entry as used; the break stops
                    // the search after the first hit.
                    for ( String libFile : externalBib.libFiles )
                    {
                        if ( libFile.equals( "NONE" ) || jars.contains( libFile ) )
                        {
                            // tatsächlich verwendet
                            usedBibs.add( externalBib );
                            break;
                        }
                    }
                }
                catch ( IllegalAccessException ignored )
                {
                }
            }
        }
        // The unmodifiable view keeps callers from adding or removing entries, and it keeps the
        // TreeSet's name order.
        ExternalBib.usedBibs = Collections.unmodifiableCollection( usedBibs );
        ExternalBib.allBibs = Collections.unmodifiableCollection( allBibs );
    }

    /**
     * Initialisierung mit erweiterten Parametern.
     *
     * @param name        Name
     * @param url         URL
     * @param licFileName Name der Lizenzdatei
     * @param libFiles    Namen der Bibliotheksdateien oder {@code NONE}, wenn keine Datei zugeordnet werden kann
     */
    private ExternalBib( @NonNls String name, @NonNls String url, @NonNls String licFileName, @NonNls String... libFiles )
    {
        // Each value is stored without any checks; only the jar list is validated.
        this.name = name;
        this.url = url;
        this.licFileName = licFileName;
        // An entry without jar names could never be matched by the static block, so construction
        // fails. Since the constants are built during class initialisation, this exception would
        // stop the class from loading at all.
        if ( libFiles.length == 0 )
        {
            throw new IllegalArgumentException( "No libs given for " + name );
        }
        // The varargs array is kept as passed in.
        this.libFiles = libFiles;
    }

    /**
     * Gibt die Lizenzbestimmungen als String zurück.
     *
     * @return Lizenzbestimmungen
     */
    @NonNls
    public final String getLicenceString()
    {
        // A missing resource yields a readable message instead of an exception, so callers can
        // always show the returned text.
        InputStream is = Stuff.class.getResourceAsStream( licFileName );
        if ( is == null )
        {
            return "Datei nicht vorhanden: " + licFileName;
        }
        //noinspection ConstantConditions,OverlyBroadCatchBlock
        try ( BufferedReader reader = new BufferedReader( new InputStreamReader( is ) ) )
        {
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            while ( line != null )
            {
                // Each line is re-joined with "\n", whatever the file's own line endings are. The
                // result therefore always ends with a newline unless the file is empty, in which
                // case the result is an empty string.
                sb.append( line );
                sb.append( "\n" );
                line = reader.readLine();
            }
            return sb.toString();
        }
        catch ( IOException ex )
        {
            // A read error also becomes part of the returned text rather than being thrown.
            return "Fehler beim Lesen der Lizenzdatei: " + ex.getMessage();
        }
    }

    /**
     * Gibt den Namen der Bibliothek zurück.
     *
     * @return Name
     */
    public final String getName()
    {
        return name;
    }

    /**
     * Gibt die URL der Bibliothek zurück.
     *
     * @return URL
     */
    public final String getUrl()
    {
        return url;
    }

    /**
     * Diese Liste beinhaltet alle Bibliotheken, für die zum Zeitpunkt des Starts der Anwendung die passenden Jar-Dateien vorhanden waren bzw.
     * geladen wurden.
     *
     * @return Liste aller verwendeten "ExternalBib"-Objekte
     */
    public static Collection<ExternalBib> getUsedBibs()
    {
        // Returns the unmodifiable collection built by the static block. Every call returns the
        // same view, sorted by name.
        return usedBibs;
    }

    /**
     * Gibt alle im Classpath vorhandenen libs, Archive, Klassen-Ordner zurück.
     *
     * @param cl ClassLoader
     *
     * @return URLs der Libs, Archive, Klassen-Ordner
     *
     * @throws IOException IO-Fehler beim Lesen der Manifests
     */
    private static URL[] getURLs( URLClassLoader cl ) throws IOException
    {
        // The parent branch is taken only when the parent can also report URLs. Otherwise the
        // loader's own URL list is returned unchanged.
        if ( cl.getParent() != null && cl.getParent() instanceof URLClassLoader )
        {
            Set<URL> urls = new LinkedHashSet<>();
            URL[] urlsCl = cl.getURLs();
            // getResources normally includes resources found through the parent loader. So the
            // manifest jars listed for cl also contain the parent's manifest jars, which are
            // removed again in the next steps.
            URL[] urlsClManifests = getJarUrlsFromManifests( cl );
            URLClassLoader parentCl = (URLClassLoader) cl.getParent();
            URL[] urlsParClManifests = getJarUrlsFromManifests( parentCl );
            for ( int i = 0; i < urlsClManifests.length; i++ )
            {
                urls.add( urlsClManifests[i] );
            }
            for ( int i = 0; i < urlsParClManifests.length; i++ )
            {
                // After this removal the set holds only the manifest jars reached through cl
                // itself. For example, {a.jar, b.jar} minus a parent's {a.jar} leaves {b.jar}.
                urls.remove( urlsParClManifests[i] );
            }
            for ( int i = 0; i < urlsCl.length; i++ )
            {
                // The loader's own URLs are added last. The LinkedHashSet keeps insertion order
                // and drops any URL that is already present. The parent's own URL list is never
                // added.
                urls.add( urlsCl[i] );
            }
            return urls.toArray( new URL[urls.size()] );

        }
        return cl.getURLs();
    }

    /**
     * Gibt die URLs der Jar-Archive zurück, die ein Manifest <code>META-INF/MANIFEST.MF</code> enthalten.
     *
     * @param cl ClassLoader
     *
     * @return URLS der Archive
     *
     * @throws IOException IO-Fehler beim Lesen der Manifests
     */
    private static URL[] getJarUrlsFromManifests( ClassLoader cl ) throws IOException
    {
        Set<URL> manifestJarUrls = new LinkedHashSet<>();
        // Every archive on the search path that contains a manifest contributes one entry, so jars
        // without a manifest are not found by this method.
        for ( Enumeration<URL> enumeration = cl.getResources( "META-INF/MANIFEST.MF" ); enumeration.hasMoreElements(); )
        {
            try
            {
                URL url = enumeration.nextElement();
                URL jarUrl;
                // Only manifests reached through jar URLs are used. A manifest lying in a plain
                // class folder has a "file" URL and is skipped by the continue below.
                if ( url.getProtocol().equals( "jar" ) )
                {
                    // The archive URL is the part of the file string before the last "!". For
                    // example, "jar:file:/app/lib/foo.jar!/META-INF/MANIFEST.MF" has the file
                    // "file:/app/lib/foo.jar!/META-INF/MANIFEST.MF", which becomes the URL
                    // "file:/app/lib/foo.jar".
                    jarUrl = new URL( url.getFile().substring( 0, url.getFile().lastIndexOf( "!" ) ) );
                }
                else
                {
                    continue;
                }
                manifestJarUrls.add( jarUrl );
            }
            catch ( MalformedURLException ignored )
            {
                // A URL that cannot be rebuilt is not skipped: it ends class initialisation with
                // an AssertionError.
                throw new AssertionError();
            }
        }
        return manifestJarUrls.toArray( new URL[manifestJarUrls.size()] );
    }

    @Override
    public int compareTo( Object o )
    {
        // Entries are ordered by name through Intl.compareIgnoreCase. Passing any object that is
        // not an ExternalBib fails with a ClassCastException at this cast.
        return Intl.compareIgnoreCase( name, ( (ExternalBib) o ).name );
    }
}
