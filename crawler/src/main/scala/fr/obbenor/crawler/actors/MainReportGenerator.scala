package fr.obbenor.crawler
package actors

import java.net.URL

import akka.actor.{Actor, ActorRef}
import fr.obbenor.crawler.config.Config

import scala.xml._

/**
  * Build the `main` part of the report, one html file describing data from urls on given contextUrls.
  */
class MainReportGenerator(val supervisor: ActorRef, val config: Config) extends Actor with ReportGenerator {

  def buildBlock(index: Map[URL, PageInfo], links: Seq[ScrapedUrl], tag: TagWithUrl): Seq[Elem] = {
    val linkCounts = links.groupBy(l => l.original).map { case (k, v) => k -> v.length }
    val sortedCurrentLinks = links.distinct.sortBy(_.original)

    for (link <- sortedCurrentLinks) yield {
      <div class="row">
        <div class="col-1 hide_link">[X]</div>
        <div class="col-1 hide_link">{ tag.name }</div>
        <div class="col-1">
          { statusCodeToBadge(link.url.flatMap(index.get).map(_.statusCode).getOrElse(-1)) }
        </div>
        <div class="col-2">
          { linkCounts(link.original) }
        </div>
        <div class="col">
          <a class="full_link" href={link.url.map(u => u.toString).getOrElse("")}>
            { link.original }
          </a>
        </div>
        <div class="col-2">
          { if(link.original.startsWith("http://")) issue("UNSECURED") }
        </div>
      </div>
    }
  }

  override def buildReport(index: Map[URL, PageInfo]): String = {
    val excluded = excludedUrls()

    val sortedUrls = index.toSeq
      .sortBy { case (url, _) => url.toString }

    val content = for ((contextUrl, info) <- sortedUrls) yield {
      val filteredInfo = filterPageInfo(info, excluded)
      <div class="card">
        <div class="card-header">
          <h5 class="card-title">
            {statusCodeToBadge(filteredInfo.statusCode)}
            Page:
            {contextUrl.toString}
          </h5>
        </div>
        <div class="card-body">
          <div class="container">

            <div class="row">
              <div class="col-1">
                <b>Hide</b>
              </div>
              <div class="col-1">
                <b>Tag</b>
              </div>
              <div class="col-2">
                <b>Status</b>
              </div>
              <div class="col-2">
                <b>Occurrences</b>
              </div>
              <div class="col">
                <b>Url</b>
              </div>
              <div class="col">
                <b>Issues</b>
              </div>
            </div>


            {filteredInfo.links.toSeq.sortBy{case (tag,urls) => tag.name}.map{ case (tag, urls) => buildBlock(index, urls, tag) }}

          </div>
        </div>
      </div>
    }

    val page = <html>
      <head>
        <link rel="stylesheet" href="https://maxcdn.bootstrapcdn.com/bootstrap/4.0.0-beta.3/css/bootstrap.min.css" integrity="sha384-Zug+QiDoJOrZ5t4lssLdxGhVrurbmBWopoEl+M6BdEfwnCJZtKxi1KgxUyJq13dy" crossorigin="anonymous"/>
      </head>
      <body>
        {content}<script src="https://code.jquery.com/jquery-3.2.1.slim.min.js" integrity="sha384-KJ3o2DKtIkvYIK3UENzmM7KCkRr/rE9/Qpg6aAZGJwFDMVNA/GpGFF93hXpG5KkN" crossorigin="anonymous"></script>
        <script type="text/javascript">

          {Unparsed("""          $( document ).ready(function() {
            |            $('.hide_link').click(function() {
            |              var href = $(this).closest('.row').find('a.full_link').attr('href');console.log(href);
            |              $('a.full_link').each(function(a,b) {
            |                if($(b).attr('href') === href) {
            |                 $(b).closest('.row').hide();
            |                }
            |              });
            |            });
            |          });
            |""".stripMargin)}
        </script>
      </body>
    </html>

    page.toString()
  }

  def issue(text: String): Elem = {
    <span class="badge badge-danger">
      {text}
    </span>
  }

  def statusCodeToBadge(statusCode: Int): Elem = {
    val cls = if(statusCode >= 200 && statusCode < 400) {
      "badge badge-success"
    } else {
      if(statusCode >= 400) "badge badge-danger" else "badge badge-secondary"
    }

    <span class={cls}>
      {statusCode}
    </span>
  }

}
