package fr.obbenor.crawler.actors

import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import akka.actor.{Actor, ActorRef}
import fr.obbenor.crawler.PageInfo
import fr.obbenor.crawler.actors.messages.CrawlerMessage._
import fr.obbenor.crawler.config.Config

import scala.io.Source
import scala.util.matching.Regex

/** Writes the report built from the index to the output file */
trait ReportGenerator extends Actor {

  val supervisor: ActorRef
  val config: Config

  def buildReport(index: Map[URL, PageInfo]): String

  override def receive: Receive = {
    case failure: IndexResponseFailure => supervisor ! failure
    case IndexResponse(index) =>
      Files.write(config.outputFile.toPath, buildReport(index).getBytes(StandardCharsets.UTF_8))
      println(s"Report written to ${config.outputFile}")
      supervisor ! ReportGenerated
  }

  /**
    * The rules of the exclude file, one a line: an absolute URL, a URL relative to the origin, or a
    * regex after "PATTERN:". Each rule must match the whole URL.
    */
  def excludedUrls(): Seq[Regex] = {
    val file = config.excludeInResultsUrlsFile
    if (!file.exists() || !file.canRead) Nil
    else {
      val source = Source.fromFile(file)
      try source.getLines().map(_.trim).filter(_.nonEmpty).map { line =>
        if (line.startsWith("PATTERN:")) line.drop("PATTERN:".length).r
        else Regex.quote(new URL(config.origin, line).toString).r
      }.toList
      finally source.close()
    }
  }

  /** The page info without the links that an exclusion rule matches */
  def filterPageInfo(info: PageInfo, excludedUrls: Seq[Regex]): PageInfo =
    info.copy(links = info.links.map { case (tag, urls) =>
      tag -> urls.filterNot { scraped =>
        val url = scraped.url.map(_.toString).getOrElse(scraped.original)
        excludedUrls.exists(_.pattern.matcher(url).matches())
      }
    })
}
