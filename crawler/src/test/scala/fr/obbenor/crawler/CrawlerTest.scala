package fr.obbenor.crawler

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.{ConcurrentLinkedQueue, Executors}

import com.sun.net.httpserver.HttpServer
import org.jsoup.Jsoup
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.collection.JavaConverters._
import scala.io.Source

/** Runs the crawler's main object against a small site served on 127.0.0.1 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CrawlerTest {

  /**
   * One recorded request: host and agent come from the request headers, time from the handler's
   * clock.
   */
  case class Hit(path: String, host: String, agent: String, time: Long)

  val hits = new ConcurrentLinkedQueue[Hit]()
  /**
   * Port 0 lets the system choose a free port, read back once the server is bound.
   */
  val server: HttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  lazy val port: Int = server.getAddress.getPort
  lazy val base = s"http://127.0.0.1:$port"
  /**
   * Lazy because the pages embed base, which needs the port; index.html links page2.html#top
   * twice, so that row counts 2.
   */
  lazy val pages: Map[String, String] = Map(
    "/index.html" -> s"""<link rel="stylesheet" href="style.css"><a href="page2.html#top">2</a>
      <a href="page2.html#top">2</a><a href="$base/page2.html">2</a><a href="missing.html">m</a>
      <a href="secret/s.html">s</a><a href="gone1.html">1</a><a href="gone2.html">2</a><a href="gone3.html">3</a>
      <a href="http://localhost:$port/other.html">o</a><img src="pic.html">""",
    "/page2.html" -> """<a href="index.html">i</a>""",
    "/other.html" -> """<a href="deep1.html">d</a>""",
    "/pic.html" -> """<a href="deep2.html">d</a>""",
    "/style.css" -> "body {}",
    "/flaky.html" -> """<a href="deep3.html">d</a>""",
    "/r.html" -> s"""<a href="slow.html">s</a><a href="style.css#x">c</a><img src="pic.html">
      <a href="http://localhost:$port/flaky.html">f</a>""")

  @BeforeAll def start(): Unit = {
    server.createContext("/", { exchange =>
      val path = exchange.getRequestURI.getPath
      hits.add(Hit(path, exchange.getRequestHeaders.getFirst("Host"),
        exchange.getRequestHeaders.getFirst("User-Agent"), System.currentTimeMillis()))
      // slow.html always stalls for a second and flaky.html only on its first hit; the count
      // includes the hit just added, so 1 means first.
      if (path == "/slow.html" || path == "/flaky.html" && hits.asScala.count(_.path == path) == 1) Thread.sleep(1000)
      val body = pages.getOrElse(path, "<p>not found</p>").getBytes(UTF_8)
      // Any path outside pages gets a 404 with a short body.
      exchange.sendResponseHeaders(if (pages.contains(path)) 200 else 404, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.setExecutor(Executors.newCachedThreadPool())
    server.start()
  }

  @AfterAll def stop(): Unit = server.stop(0)

  def file(lines: String*) = {
    val path = Files.createTempFile("crawler", ".txt")
    Files.write(path, lines.asJava)
    path.toString
  }

  /** Crawls from the page with the options and gives the report's rows: link text -> the row's cells */
  def crawl(page: String, options: String*): Map[String, List[String]] = {
    // hits is shared by every test, so it is emptied before each crawl.
    hits.clear()
    val out = Files.createTempFile("report", ".html")
    Crawler.main(Array("-u", s"$base/$page", "-o", out.toString, "-t", "30s") ++ options)
    // Only rows holding an a.full_link are kept; a later row with the same link text replaces an
    // earlier one in the map.
    Jsoup.parse(new String(Files.readAllBytes(out), UTF_8)).select("div.row:has(a.full_link)").asScala
      .map(row => row.select("a").text -> row.children.asScala.map(_.text).toList).toMap
  }

  def paths: Set[String] = hits.asScala.map(_.path).toSet

  /**
   * One rule for each form the exclude file accepts: an absolute URL, a URL relative to the origin
   * and a PATTERN regex.
   */
  lazy val excluded: String = file(s"$base/gone1.html", "gone2.html", "PATTERN:.*gone3.*")

  @Test def defaultReport(): Unit = {
    val rows = crawl("index.html", "-a", "Agent/1", "-b", "100ms", "-l", file("PATTERN:.*/secret/.*"), "-x", excluded)
    assertEquals(List("[X]", "a", "404", "1", "missing.html", ""), rows("missing.html"))
    assertEquals(List("[X]", "a", "200", "2", "page2.html#top", ""), rows("page2.html#top"))
    assertEquals(List("[X]", "a", "200", "1", s"$base/page2.html", "UNSECURED"), rows(s"$base/page2.html"))
    assertEquals(List("link", "200"), rows("style.css").slice(1, 3))
    assertEquals(List("img", "200"), rows("pic.html").slice(1, 3))
    assertEquals("200", rows("index.html")(2))
    // black-listed: listed but never fetched; excluded: fetched but not listed
    assertEquals("-1", rows("secret/s.html")(2))
    assertFalse(rows.keys.exists(_.startsWith("gone")))
    // The gone pages are fetched though absent from the rows, while deep1.html and deep2.html,
    // linked from other.html and pic.html, never are.
    assertEquals(Set("/index.html", "/page2.html", "/missing.html", "/style.css", "/pic.html", "/other.html",
      "/gone1.html", "/gone2.html", "/gone3.html"), paths)
    assertEquals(Set("Agent/1"), hits.asScala.map(_.agent).toSet)
    val times = hits.asScala.filter(_.host.startsWith("127.0.0.1")).map(_.time).toList
    assertTrue(times.zip(times.tail).forall { case (earlier, later) => later - earlier >= 90 }, times.toString)
  }

  @Test def errorsOnlyReport(): Unit = {
    val rows = crawl("index.html", "-b", "10ms", "-m", "errors-only", "-x", excluded)
    assertEquals(Set("missing.html", "secret/s.html", s"$base/page2.html", s"http://localhost:$port/other.html"), rows.keySet)
    assertEquals(List("200", "1", s"$base/page2.html", "UNSECURED"), rows(s"$base/page2.html").drop(2))
    assertEquals("404", rows("missing.html")(2))
  }

  @Test def failedPagesAreRetriedAndOptionsApply(): Unit = {
    // With -e a=href only anchors are scraped, so pic.html, reached only through img, is never
    // fetched.
    val rows = crawl("r.html", "-b", "10ms", "-r", "2", "-s", "300ms", "-e", "a=href", "-h", "false")
    // slow.html stalls on every request, so it is fetched twice and still reported with -1.
    assertEquals(2, hits.asScala.count(_.path == "/slow.html"))
    assertEquals("-1", rows("slow.html")(2))
    assertEquals(List("a", "200"), rows("style.css#x").slice(1, 3))
    assertFalse(paths("/pic.html"))
    // another host's page, slow only the first time: retried, still not parsed
    assertEquals(List("a", "200"), rows(s"http://localhost:$port/flaky.html").slice(1, 3))
    assertFalse(paths("/deep3.html"))
    crawl("index.html", "-b", "10ms", "-p", "2")
    // The second crawl, with -p 2, must make exactly two requests.
    assertEquals(2, hits.size)
  }

  /**
   * Runs Crawler in a child JVM on the test's class path with stderr merged into stdout; output is
   * read in full before waitFor, so the child can't block on a full pipe.
   */
  def run(args: String*): (Int, String) = {
    val process = new ProcessBuilder((Seq(s"${System.getProperty("java.home")}/bin/java", "-cp",
      System.getProperty("java.class.path"), "fr.obbenor.crawler.Crawler") ++ args).asJava).redirectErrorStream(true).start()
    val output = Source.fromInputStream(process.getInputStream).mkString
    (process.waitFor(), output)
  }

  @Test def commandLine(): Unit = {
    val (helpCode, help) = run("--help")
    assertEquals(0, helpCode)
    assertTrue(help.contains("Usage: Crawler") && help.contains("--scraped-tags"), help)
    assertEquals((0, "Crawler 1.0.0 © Jane Roe"), run("--version") match { case (code, output) => (code, output.trim) })
    // Each bad command line must end with exit code 1, the code main uses when parsing fails.
    for ((args, error) <- Seq(Seq("--nope") -> "Unknown option --nope", Seq("-p", "3") -> "Missing option --url",
      Seq("-u", "x", "-m", "all") -> "Error: ")) {
      val (code, output) = run(args: _*)
      assertEquals(1, code)
      assertTrue(output.contains(error), output)
    }
  }
}
