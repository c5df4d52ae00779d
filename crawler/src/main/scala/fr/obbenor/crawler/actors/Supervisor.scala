/*
 * Drives a crawl from one origin URL: Start scrapes the configured origin, and each IndexFinished
 * sends the page's new links back through manageScrap, which skips seen or blacklisted URLs and
 * respects the page budget. Each host gets one SiteCrawler that receives Scrap messages, and
 * toScrap holds the URLs still pending. When toScrap becomes empty, the indexer is asked for
 * CrawlerFinished and the answer is piped to the report generator, whose ReportGenerated reply
 * shuts everything down. All counters and maps are mutable actor state changed only inside message
 * handling.
 */
package fr.obbenor.crawler.actors

import akka.actor.{Actor, ActorRef, ActorSystem, PoisonPill, Props}
import akka.pattern.{ask, pipe}
import akka.util.Timeout
import fr.obbenor.crawler.actors.messages.CrawlerMessage._
import fr.obbenor.crawler.config.Config
import fr.obbenor.crawler._

import java.net.URL
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt
import scala.io.BufferedSource
import scala.util.matching.Regex

class Supervisor(system: ActorSystem, config: Config) extends Actor {

  val indexer: ActorRef = context.actorOf(Props(new Indexer(self)))
  /**
   * The report generator is picked from config.reportMode: Default uses MainReportGenerator,
   * ErrorOnly uses ErrorOnlyReportGenerator.
   */
  val reportGenerator: ActorRef = config.reportMode match {
    case Default => context.actorOf(Props(new MainReportGenerator(self, config)))
    case ErrorOnly => context.actorOf(Props(new ErrorOnlyReportGenerator(self, config)))
  }

  val allowOtherDomains: Boolean = false
  val allowSubDomains: Boolean = false

  var numVisited: Int = 0
  var toScrap: Set[URL] = Set.empty
  var outOfMaxPagesUrlToScrap: Set[URL] = Set.empty
  /**
   * Unseen URLs read as 0, but contains stays false for them, which is how manageScrap spots new
   * URLs.
   */
  var scrapCounts: Map[URL, Int] = Map.empty.withDefaultValue(0)
  /**
   * Holds one crawler per host, created on first use in scrap.
   */
  var host2Actor: Map[String, ActorRef] = Map.empty
  var started: Boolean = false

  // URL patterns read from the "PATTERN:" lines of the black list file
  val exclusionPatterns: Seq[Regex] = {
    val patterns: scala.collection.mutable.Buffer[Regex] = scala.collection.mutable.Buffer()
    val file = config.blackListFile
    if (file.exists() && file.canRead) {
      val bufferedSource: BufferedSource = scala.io.Source.fromFile(file)
      try for (line <- bufferedSource.getLines) {
        if (line.startsWith("PATTERN:")) {
          // A line "PATTERN:.*\.pdf" yields the regex .*\.pdf, which must match the whole URL
          // string in manageScrap.
          patterns += line.drop("PATTERN:".length).r
        }
      }
      finally bufferedSource.close()
    }
    patterns.toList
  }

  override def receive: Receive = {
    case Start =>
      // A repeated Start is ignored so the origin is not queued twice.
      if (started == false) {
        started = true
        scrap(config.origin)
      }
    case _: ScrapFinished =>
    case IndexFinished(contextUrl, pageInfo) =>
      pageInfo.links.foreach {
        // Links from "a" tags are parsed only when they share the page's host; links from other
        // tags are fetched but never parsed.
        case (tagWithUrl, scrapedUrls) if tagWithUrl.name == "a" =>
          manageScrap(contextUrl, scrapedUrls, (pageUrl, url) => pageUrl.getHost == url.getHost)
        case (_, urls) =>
          manageScrap(contextUrl, urls, (_, _) => false)
      }

      checkAndShutdown(contextUrl)
    case ScrapFailure(url, reason, parse) =>
      val retries: Int = scrapCounts(url)
      println(s"scraping failed $url, $retries, reason = $reason")
      // The count includes the first attempt, so with maxRetries 3 the counts go 1→2→3 and the
      // third failure gives up.
      if (retries < config.maxRetries) {
       incrementVisitsCounter(url)
       host2Actor(url.getHost) ! Scrap(url, parse)
      } else {
        checkAndShutdown(url)
      }
    case ReportGenerated => terminate()
    case IndexResponseFailure(e) => println(s"Terminate due to exception: ${e.getMessage}")
    case IndexResponse => Console.println("1ok")
  }

  def manageScrap(contextUrl: URL, urls: Seq[ScrapedUrl], scrapUrlInContextBehaviour: ScrapUrlInContextBehaviour): Unit = {
    // toSet removes duplicates within a page, and scrapCounts drops any URL already queued.
    urls.flatMap(_.url).toSet.filter(aUrl => !scrapCounts.contains(aUrl) && !exclusionPatterns.exists(_.pattern.matcher(aUrl.toString).matches())).foreach { url =>
      if (canScrap())
        scrap(url, scrapUrlInContextBehaviour.shouldParse(contextUrl, url))
      else
        outOfMaxPagesUrlToScrap = outOfMaxPagesUrlToScrap + url
    }
  }

  def checkAndShutdown(url: URL): Unit = {
    implicit val timeout: Timeout = Timeout(300.seconds)
    toScrap -= url
    // The ask waits up to 300 seconds, and a failure is turned into IndexResponseFailure before
    // both outcomes are piped on.
    if (toScrap.isEmpty) {
      (indexer ? CrawlerFinished).mapTo[IndexResponse] recoverWith {
         case e: Throwable => Future {
           IndexResponseFailure(e)
         } // TODO Retry ? Abort ? Partial report ?
       }  pipeTo reportGenerator
    }
  }

  def scrap(url: URL, parse: Boolean = true): Unit = {
    val host: String = url.getHost
    // A URL with an empty host is dropped without being counted.
    if (!host.isEmpty) {
      val actor: ActorRef = host2Actor.getOrElse(host, {
        // The crawler is created on the system, not on context, so it is not a child of this
        // actor.
        val siteCrawler = system.actorOf(Props(new SiteCrawler(self, indexer, config)))
        host2Actor += (host -> siteCrawler)
        siteCrawler
      })
      numVisited += 1
      toScrap += url
      incrementVisitsCounter(url)
      actor ! Scrap(url, parse)
    }
  }

  def incrementVisitsCounter(url: URL): Unit =
    scrapCounts += (url -> (scrapCounts(url) + 1))

  def terminate() = {
    self ! PoisonPill
    system.terminate()
  }

  def canScrap(): Boolean = {
    // numVisited grows only in scrap, so retries do not use up the page budget.
    numVisited < config.maxRequestedPages
  }
}
