package fr.obbenor.crawler

import java.net.URL

/** The report generation mode */
sealed trait ReportMode
case object Default extends ReportMode
case object ErrorOnly extends ReportMode

/** A scraped tag and the attribute whose value is read as a URL */
case class TagWithUrl(name: String, attribute: String)

/** A link as written in the page and, when it resolves, its absolute URL */
case class ScrapedUrl(original: String, url: Option[URL])

/** What is known of a crawled URL: its status code and the links found in it, per tag */
case class PageInfo(statusCode: Int, links: Map[TagWithUrl, Seq[ScrapedUrl]])

/** Tells whether a URL found in the page at contextUrl is parsed in its turn */
trait ScrapUrlInContextBehaviour {
  def shouldParse(contextUrl: URL, url: URL): Boolean
}
