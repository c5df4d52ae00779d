/*
 * Defines the crawler's settings as an immutable case class and a scopt command-line parser that
 * fills it in. Every field starts from a value in Config.defaults. Each recognised option's action
 * takes the config built so far and returns a copy with one field replaced. The implicit Read
 * instances turn single argument strings into URL, FiniteDuration, ReportMode and TagWithUrl
 * values, throwing on input they reject.
 */
package fr.obbenor.crawler.config

import java.io.File
import java.net.URL

import fr.obbenor.crawler.{Default, ErrorOnly, ReportMode, TagWithUrl}
import scopt.Read

import scala.compat.Platform
import scala.concurrent.duration._

/**
  * The application config
  *
  * @param origin the starting URL
  * @param applicationTimeout the application timeout
  * @param maxRequestedPages the max pages to request during crawling
  * @param maxRetries the max number of retries when a HTTP request failed
  * @param reportMode the report generation mode
  * @param reportGenerationTimeout the timeout for the report generation
  * @param scrapPageTimeout the timeout for a page scrap
  * @param scrapIntervalTimeout the time interval between 2 scraps (avoid spam)
  * @param outputFile the output file for the report
  * @param excludeInResultsUrlsFile the file with URLs to exclude from the report (one rule per line)
  * @param blackListFile the file with URLs patterns to not crawl (one rule per line)
  */
case class Config(origin: URL = null,
                  userAgent: String = Config.defaults.userAgent,
                  applicationTimeout: FiniteDuration = Config.defaults.applicationTimeout,
                  maxRequestedPages: Int = Config.defaults.maxRequestedPages,
                  maxRetries: Int = Config.defaults.maxRetries,
                  reportMode: ReportMode = Config.defaults.reportMode,
                  reportGenerationTimeout: FiniteDuration = Config.defaults.reportGenerationTimeout,
                  scrapPageTimeout: FiniteDuration = Config.defaults.scrapPageTimeout,
                  scrapIntervalTimeout: FiniteDuration = Config.defaults.scrapIntervalTimeout,
                  outputFile: File = Config.defaults.outputFile,
                  excludeInResultsUrlsFile: File = Config.defaults.excludeInResultsUrlsFile,
                  blackListFile: File = Config.defaults.blackListFile,
                  scrapedTags: Seq[TagWithUrl] = Config.defaults.scrapedTags,
                  noTrailingAnchor: Boolean = Config.defaults.noTrailingAnchor)

/**
 * Companion object that holds the default values, the string readers that scopt finds implicitly,
 * and the parser itself.
 */
object Config {

  /** Defaults configuration values */
  object defaults {
    val userAgent: String = "Crawler 1.0.0"
    val applicationTimeout: FiniteDuration = 60 minutes
    /**
     * Int.MaxValue effectively removes the page cap unless a limit is passed with -p.
     */
    val maxRequestedPages: Int = Int.MaxValue
    val maxRetries: Int = 3
    val reportMode: ReportMode = Default
    val reportGenerationTimeout: FiniteDuration = 5 minutes
    val scrapPageTimeout: FiniteDuration = 60 seconds
    val scrapIntervalTimeout: FiniteDuration = 500 millis
    val outputFile: File = new File("report.html")
    val excludeInResultsUrlsFile: File = new File("excludeInResults.txt")
    val blackListFile: File = new File("blackList.txt")
    /**
     * With true, anchors at the end of URLs are removed unless the option is given as false.
     */
    val noTrailingAnchor: Boolean = true
    /**
     * These are the default tag and attribute pairs used to extract URLs. Passing -e replaces the
     * whole list rather than adding to it.
     */
    val scrapedTags: Seq[TagWithUrl] = Seq(
      TagWithUrl(name = "a", attribute = "href"),
      TagWithUrl(name = "img", attribute = "src"),
      TagWithUrl(name = "link", attribute = "href"),
      TagWithUrl(name = "script", attribute = "src"),
      TagWithUrl(name = "object", attribute = "data")
    )
  }

  /**
   * An arity of 1 means each value uses exactly one argument token. A malformed string makes the
   * URL constructor throw MalformedURLException.
   */
  implicit def urlRead: Read[URL] = new Read[URL] {
    val arity = 1
    val reads = (s: String) => new URL(s)
  }

  implicit def finiteDurationRead: Read[FiniteDuration] = new Read[FiniteDuration] {
    val arity = 1
    val reads = { (s: String) =>
      // Duration parses text such as "500 millis" or "2 minutes". It also accepts infinite forms
      // such as "Inf", which the check below rejects because every timeout field must be finite.
      val duration = Duration(s)
      if (duration.isFinite) duration.asInstanceOf[FiniteDuration]
      else throw new IllegalArgumentException("Invalid duration (eg '500 millis', '1 second'")
    }
  }

  implicit def reportModeRead: Read[ReportMode] = new Read[ReportMode] {
    val arity = 1
    val reads = { (s: String) =>
      s match {
        case "default" => Default
        // "simple" is also accepted as a name for ErrorOnly, even though the error message lists
        // only the two documented names.
        case "errors-only" | "simple"  => ErrorOnly
        case _ => throw new IllegalArgumentException("values are 'default' and 'errors-only'")
      }
    }
  }

  implicit def scrapedTagsRead: Read[TagWithUrl] = new Read[TagWithUrl] {
    // Scala's regex extractor must match the whole string. For example, "img=src" gives
    // TagWithUrl("img", "src"), while "IMG=src" or "img=src " is rejected because only lower-case
    // letters, digits, '_' and '-' are allowed.
    val Pattern = "^([a-z0-9_-]+)=([a-z0-9_-]+)".r
    val arity = 1
    val reads: String => TagWithUrl = {
      case Pattern(tag, attr) => TagWithUrl(name = tag, attribute = attr)
      case _ => throw new IllegalArgumentException(
        "tag name and attribute name are lower case strings and are separated with '=''"
      )
    }
  }

  /** Build the config object by parsing the passed arguments */
  val parser = new scopt.OptionParser[Config]("Crawler") {
    // Program name and version, printed at the top of the usage text.
    head("Crawler", "1.0.0", "© Jane Roe")
    // Platform.EOL adds a blank line after the note in the usage output.
    note(s"First release on 10th of January, 2018.${Platform.EOL}")

    // Long option names only; neither option has a short letter, so -h is free for
    // no-trailing-anchor.
    version("version")
      .text("prints the current program version")

    help("help").
      text("prints this usage text")

    // This is the only required option. If it is missing, parsing fails, so a successfully parsed
    // config never keeps the null origin default.
    opt[URL]('u', "url")
      .required()
      .action((x, c) => c.copy(origin = x))
      .text("URL starting point")

    // No range check is made here, so zero or negative values are passed on as given.
    opt[Int]('p', "max-pages")
      .action((x, c) => c.copy(maxRequestedPages = x))
      .valueName(s"<${defaults.maxRequestedPages}>")
      .text("max number of pages to crawl")

    opt[Int]('r', "max-retries")
      .action((x, c) => c.copy(maxRetries = x))
      .valueName(s"<${defaults.maxRetries}>")
      .text("max number of retry on page crawl failure")

    opt[ReportMode]('m', "report-mode")
      .valueName("<default>")
      .action((x, c) => c.copy(reportMode = x))
      .text("report generation mode (in 'default' and 'errors-only')")

    // Each duration option goes through finiteDurationRead, so values like "Inf" fail at parse
    // time.
    opt[FiniteDuration]('t', "application-timeout")
      .valueName(s"<${defaults.applicationTimeout}>")
      .action((x, c) => c.copy(applicationTimeout = x))
      .text("application timeout duration")

    opt[FiniteDuration]('g', "report-generation-timeout")
      .valueName(s"<${defaults.reportGenerationTimeout}>")
      .action((x, c) => c.copy(reportGenerationTimeout = x))
      .text("report generation timeout duration")

    opt[String]('a', "user-agent")
      .valueName(s"<${defaults.userAgent}>")
      .action((x, c) => c.copy(userAgent = x))
      .text("crawler user-agent")

    opt[FiniteDuration]('s', "scrap-page-timeout")
      .valueName(s"<${defaults.scrapPageTimeout}>")
      .action((x, c) => c.copy(scrapPageTimeout = x))
      .text("scrap page timeout duration")

    opt[FiniteDuration]('b', "scrap-interval-timeout")
      .valueName(s"<${defaults.scrapIntervalTimeout}>")
      .action((x, c) => c.copy(scrapIntervalTimeout = x))
      .text("time interval between 2 scraps, avoid spam")

    opt[File]('o', "out")
      .valueName(s"<${defaults.outputFile}>")
      .action((x, c) => c.copy(outputFile = x))
      .text("report output file")

    // Only the file location is stored here; the rules inside the file are not read by this
    // parser.
    opt[File]('x', "exclude-results-file")
      .valueName(s"<${defaults.excludeInResultsUrlsFile}>")
      .action((x, c) => c.copy(excludeInResultsUrlsFile = x))
      .text("file with URLs to exclude from result, " +
        "this file contains one rule per line that are " +
        "absolute URLs, relative URLs, or regex with the prepending 'PATTERN:' keyword"
      )

    opt[File]('l', "black-list-file")
      .valueName(s"<${defaults.blackListFile}>")
      .action((x, c) => c.copy(blackListFile = x))
      .text("the URLs matching the patterns in this file are not crawled, " +
        "this file contains one rule per line, " +
        "that are regex with the prepending 'PATTERN:' keyword"
      )

    // Expects an explicit value, for example "-h false" to keep trailing anchors. Unlike the other
    // options, the shown default is not wrapped in angle brackets.
    opt[Boolean]('h', "no-trailing-anchor")
      .valueName(s"${defaults.noTrailingAnchor}")
      .action((x, c) => c.copy(noTrailingAnchor = x))
      .text("remove anchor at the end of URLs")

    // scopt splits a Seq value on commas and reads each item with scrapedTagsRead. For example,
    // "-e img=src,script=src" gives two tags and drops a=href. The value name shows the default
    // list in the same comma-separated form.
    opt[Seq[TagWithUrl]]('e', name = "scraped-tags")
      .valueName(s"<${defaults.scrapedTags.map(t => s"${t.name}=${t.attribute}").mkString(",")}>")
      .action((x, c) => c.copy(scrapedTags = x))
      .text("define the tags that are scraped to extract URLs, removing 'a=href' scraps only the current page")
  }

}
