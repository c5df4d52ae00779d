package fr.obbenor.crawler.actors

import java.net.URL

import akka.actor.{Actor, ActorRef}
import fr.obbenor.crawler.PageInfo
import fr.obbenor.crawler.actors.messages.CrawlerMessage._

/** Keeps the PageInfo of each crawled URL and hands the whole index on when the crawl is over */
class Indexer(supervisor: ActorRef) extends Actor {

  var index: Map[URL, PageInfo] = Map.empty

  override def receive: Receive = {
    case ScrapFinished(url, pageInfo) =>
      index += (url -> pageInfo)
      supervisor ! IndexFinished(url, pageInfo)
    case CrawlerFinished => sender() ! IndexResponse(index)
  }
}
