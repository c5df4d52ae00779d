/*
 * Fetches pages with Jsoup, one Scrap message at a time, sleeping the actor's thread so that each
 * fetch starts at least the scrap interval after the previous one ended. A successful fetch goes
 * as ScrapFinished to both the indexer and the supervisor, while a non-fatal error goes back as a
 * ScrapFailure that keeps the parse flag.
 */
package fr.obbenor.crawler.actors

import java.net.URL

import akka.actor.{Actor, ActorRef}
import fr.obbenor.crawler.actors.messages.CrawlerMessage._
import fr.obbenor.crawler.config.Config
import fr.obbenor.crawler.{PageInfo, ScrapedUrl}
import org.jsoup.Jsoup

import scala.collection.JavaConverters._
import scala.util.Try
import scala.util.control.NonFatal

/**
  * Fetches the URLs of one host, one at a time, waiting the scrap interval between two fetches.
  */
class SiteCrawler(supervisor: ActorRef, indexer: ActorRef, config: Config) extends Actor {

  /**
   * Zero until the first fetch ends, so the first Scrap never waits.
   */
  var nextScrapTime: Long = 0L

  override def receive: Receive = {
    case Scrap(url, parse) =>
      val wait = nextScrapTime - System.currentTimeMillis()
      if (wait > 0) Thread.sleep(wait)
      try {
        val finished = ScrapFinished(url, scrap(url, parse))
        indexer ! finished
        supervisor ! finished
      } catch {
        case NonFatal(e) => supervisor ! ScrapFailure(url, e.toString, parse)
      }
      // Set after success and failure alike, so failures are spaced out too.
      nextScrapTime = System.currentTimeMillis() + config.scrapIntervalTimeout.toMillis
  }

  def scrap(url: URL, parse: Boolean): PageInfo = {
    val response = Jsoup.connect(url.toString)
      .userAgent(config.userAgent)
      .timeout(config.scrapPageTimeout.toMillis.toInt)
      .ignoreHttpErrors(true)
      .ignoreContentType(true)
      .execute()
    // Only the status code is needed; bufferUp reads the body in full.
    if (!parse) {
      response.bufferUp()
      PageInfo(response.statusCode(), Map.empty)
    } else {
      val document = response.parse()
      PageInfo(response.statusCode(), config.scrapedTags.map { tag =>
        tag -> document.select(s"${tag.name}[${tag.attribute}]").asScala.map { element =>
          // Relative values are resolved against the page; a value that gives no valid URL keeps
          // only its original text, with url None.
          ScrapedUrl(element.attr(tag.attribute), Try(new URL(withoutAnchor(element.absUrl(tag.attribute)))).toOption)
        }.toList
      }.toMap)
    }
  }

  def withoutAnchor(url: String): String =
    // Cuts at the first '#', e.g. page2.html#top becomes page2.html.
    if (config.noTrailingAnchor) url.takeWhile(_ != '#') else url
}
