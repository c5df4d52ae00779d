package fr.obbenor.crawler.actors

import java.net.URL

import akka.actor.{Actor, ActorRef}
import fr.obbenor.crawler.config.Config
import fr.obbenor.crawler.{PageInfo, ScrapedUrl, TagWithUrl}

import scala.xml.{Elem, Unparsed}

class ErrorOnlyReportGenerator(override val supervisor: ActorRef, override val config: Config)
    extends Actor with ReportGenerator {

  def buildBlock(index: Map[URL, PageInfo], links: Seq[ScrapedUrl], tag: TagWithUrl): Seq[Elem] = {
    val linksCounts: Map[String, Int] = links.groupBy(_.original).map { case (k, v) => k -> v.length }
    val sortedCurrentLinks: Seq[ScrapedUrl] = links.distinct.sortBy(l => l.original)
    sortedCurrentLinks.map { aUrl =>
      <div class="row">
        <div class="col-1 hide_link">[X]</div>
        <div class="col-1 hide_link">{tag.name}</div>
        <div class="col-1">
          {statusCodeToBadge(aUrl.url.flatMap(index.get).map(_.statusCode).getOrElse(-1))}
        </div>
        <div class="col-2">
          {linksCounts(aUrl.original)}
        </div>
        <div class="col">
          <a class="full_link" href={aUrl.url.map(_.toString).getOrElse("")}>
            {aUrl.original}
          </a>
        </div>
        <div class="col-2">
          {if (aUrl.original.startsWith("http://")) issue("UNSECURED")}
        </div>
      </div>
    }
  }

  override def buildReport(indexOriginal: Map[URL, PageInfo]): String = {
    // Keep only the links with an issue, and the pages that have such links or an issue themselves
    val index: Map[URL, PageInfo] = indexOriginal.flatMap { case (url, _pageInfo) =>
      val pageInfo = filterPageInfo(_pageInfo, excludedUrls = excludedUrls)
      val newLinks: Map[TagWithUrl, Seq[ScrapedUrl]] = pageInfo.links.flatMap { case (tag, scrapedUrls) =>
        val remaining: Seq[ScrapedUrl] = scrapedUrls.filter(anUrl => hasIssue(indexOriginal, anUrl))
        if (remaining.nonEmpty) {
          Some(tag -> remaining)
        } else {
          None
        }
      }

      val newPageInfo = pageInfo.copy(links = newLinks)
      if(newPageInfo.links.nonEmpty || hasIssue(indexOriginal, url))
        Some(url -> newPageInfo)
      else
        None
    }

    val sortedUrls = index.toSeq.sortBy(_._1.toString)

    val content = sortedUrls.map { case (contextUrl, pageInfo) =>
      <div class="card">
        <div class="card-header">
          <h5 class="card-title">
            {statusCodeToBadge(pageInfo.statusCode)}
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
                <b>Status code</b>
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

            {pageInfo.links.toSeq.sortBy(_._1.name).map { case (tag, urls) => buildBlock(indexOriginal, urls, tag) }}

          </div>
        </div>
      </div>
    }

    val page =
    <html>
      <head>
        <link rel="stylesheet" href="https://maxcdn.bootstrapcdn.com/bootstrap/4.0.0-beta.3/css/bootstrap.min.css" integrity="sha384-Zug+QiDoJOrZ5t4lssLdxGhVrurbmBWopoEl+M6BdEfwnCJZtKxi1KgxUyJq13dy" crossorigin="anonymous"/>
      </head>
      <body>
        {content}<script src="https://code.jquery.com/jquery-3.2.1.slim.min.js" integrity="sha384-KJ3o2DKtIkvYIK3UENzmM7KCkRr/rE9/Qpg6aAZGJwFDMVNA/GpGFF93hXpG5KkN" crossorigin="anonymous"></script>
        <script type="text/javascript">

          {Unparsed(
        """          $( document ).ready(function() {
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

  def hasIssue(index: Map[URL, PageInfo], url: URL): Boolean = index.get(url).exists(_.statusCode >= 400)

  def hasIssue(index: Map[URL, PageInfo], scrapedUrl: ScrapedUrl): Boolean =
    scrapedUrl.url.exists(aUrl => hasIssue(index, aUrl)) || scrapedUrl.original.startsWith("http://")

  def issue(text: String): Elem = {
    <span class="badge badge-danger">
      {text}
    </span>
  }

  def statusCodeToBadge(statusCode: Int): Elem = {
    val cls = if(statusCode >= 200 && statusCode < 400) {
      "badge badge-success"
    } else if(statusCode >= 400) {
      "badge badge-danger"
    } else {
      "badge badge-secondary"
    }

    <span class={cls}>
      {statusCode}
    </span>
  }
}
