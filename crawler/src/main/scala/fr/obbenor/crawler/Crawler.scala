/*
 * Parses the command line into a Config, sends Start to a new supervisor actor and blocks until
 * the actor system terminates; a failed parse exits with code 1.
 */
package fr.obbenor.crawler

import akka.actor.{ActorSystem, Props}
import fr.obbenor.crawler.actors.Supervisor
import fr.obbenor.crawler.actors.messages.CrawlerMessage.Start
import fr.obbenor.crawler.config.Config

import scala.concurrent.duration._
import scala.concurrent.{Await, TimeoutException}

/** Crawls from the given URL and writes the report; the run ends at the application timeout */
object Crawler {

  def main(args: Array[String]): Unit = Config.parser.parse(args, Config()) match {
    case Some(config) =>
      val system = ActorSystem("crawler")
      system.actorOf(Props(new Supervisor(system, config)), "supervisor") ! Start
      try Await.ready(system.whenTerminated, config.applicationTimeout)
      catch {
        // The application timeout was reached: the actor system gets ten seconds to stop, then the
        // process exits with code 2.
        case _: TimeoutException =>
          println(s"Application timeout ${config.applicationTimeout} reached")
          Await.ready(system.terminate(), 10.seconds)
          sys.exit(2)
      }
    case None => sys.exit(1)
  }
}
