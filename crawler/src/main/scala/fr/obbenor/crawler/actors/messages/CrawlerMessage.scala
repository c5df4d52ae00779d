/*
 * Messages passed between the crawler's actors, from Start to ReportGenerated.
 */
package fr.obbenor.crawler.actors.messages

import java.net.URL

import fr.obbenor.crawler.PageInfo

object CrawlerMessage {

  case object Start

  case class Scrap(url: URL, parse: Boolean = true)

  case class ScrapFinished(url: URL, pageInfo: PageInfo)

  case class ScrapFailure(url: URL, reason: String, parse: Boolean)

  case class IndexFinished(contextUrl: URL, pageInfo: PageInfo)

  case object CrawlerFinished

  /** What the indexer answers to CrawlerFinished: the whole index */
  class IndexResponse(val index: Map[URL, PageInfo])

  /**
   * A hand-written extractor stands in for a case class, which IndexResponseFailure could not
   * extend.
   */
  object IndexResponse {
    def apply(index: Map[URL, PageInfo]): IndexResponse = new IndexResponse(index)
    def unapply(response: IndexResponse): Option[Map[URL, PageInfo]] = Some(response.index)
  }

  /**
   * A failure is also an IndexResponse with an empty index, so receivers must match it first.
   */
  case class IndexResponseFailure(cause: Throwable) extends IndexResponse(Map.empty)

  case object ReportGenerated

}
