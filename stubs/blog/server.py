#!/usr/bin/env python3
# Stand-in for the blog's WordPress site (https://blog.reimu.net/, which can't be had here).
# It renders, from its own data file, the twentyfifteen-theme HTML pages and the wp-json answers
# that the app (com.mivabex.reimu, ReimuUtil / ApiService) reads, and accepts comment posts, which
# it keeps in memory, held for moderation. Python 3 standard library only.
#
#   python3 server.py --host 127.0.0.1 --port 443 --cert CERT.pem --key KEY.pem [--data data.json]

import argparse
import hashlib
import html
import json
import os
import re
import signal
import ssl
import struct
import sys
import threading
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

SITE = "https://blog.reimu.net"
PER_PAGE = 10            # posts_per_page
COMMENTS_PER_PAGE = 5    # comments_per_page (top-level threads per page)
MAX_DEPTH = 5            # thread_comments_depth
TZ = timezone(timedelta(hours=8))
MORE = "<!--more-->"

esc = html.escape


def fmt_date(iso):
    d = datetime.fromisoformat(iso)
    return f"{d.year}年{d.month}月{d.day}日"


def fmt_time(iso):
    d = datetime.fromisoformat(iso)
    h = d.hour % 12 or 12
    return f"{'上午' if d.hour < 12 else '下午'}{h}:{d.minute:02d}"


def autop(text):
    """wpautop for a plain-text comment: blank lines make paragraphs, single newlines <br />."""
    text = text.replace("\r\n", "\n").replace("\r", "\n").strip()
    paras = [p for p in re.split(r"\n\s*\n", text) if p.strip()]
    return "\n".join("<p>" + esc(p.strip()).replace("\n", "<br />\n") + "</p>" for p in paras)


# ---------------------------------------------------------------------------------------------
# PNG images (a solid colour per image name)

_png_cache = {}
_png_lock = threading.Lock()


def make_png(w, h, rgb):
    def chunk(kind, data):
        c = kind + data
        return struct.pack(">I", len(data)) + c + struct.pack(">I", zlib.crc32(c) & 0xFFFFFFFF)
    row = b"\x00" + bytes(rgb) * w
    raw = zlib.compress(row * h, 9)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


def image_for(path, query):
    """The PNG for an image URL: its size from a WordPress '-WxH' suffix or the 's' query
    (avatars), its colour from the name without that suffix (a thumbnail and its full image
    share it)."""
    name = path.rsplit("/", 1)[-1]
    stem = re.sub(r"\.[A-Za-z]+$", "", name)
    m = re.search(r"-(\d{1,4})x(\d{1,4})$", stem)
    if m:
        w, h = int(m.group(1)), int(m.group(2))
        base = path[: path.rfind(name)] + stem[: m.start()]
    elif path.startswith("/avatar/"):
        s = query.get("s", ["96"])[0]
        w = h = int(s) if s.isdigit() else 96
        base = path
    else:
        w, h = 640, 360
        base = path[: path.rfind(name)] + stem
    w, h = max(1, min(w, 1600)), max(1, min(h, 1600))
    key = (base, w, h)
    with _png_lock:
        png = _png_cache.get(key)
        if png is None:
            d = hashlib.md5(base.encode()).digest()
            png = make_png(w, h, (64 + d[0] % 160, 64 + d[1] % 160, 64 + d[2] % 160))
            if len(_png_cache) > 512:
                _png_cache.clear()
            _png_cache[key] = png
    return png


# ---------------------------------------------------------------------------------------------
# The blog


class Blog:
    def __init__(self, data):
        self.site = data["site"]
        self.users = data["users"]
        self.user_by_slug = {u["slug"]: u for u in self.users}
        self.user_by_email = {u["email"].lower(): u for u in self.users if u.get("email")}
        self.categories = data["categories"]
        self.cat_by_slug = {c["slug"]: c for c in self.categories}
        self.tags = data["tags"]
        self.tag_by_slug = {t["slug"]: t for t in self.tags}
        self.sidebar_data = data["sidebar"]
        self.articles = sorted(data["articles"], key=lambda a: a["date"], reverse=True)
        self.by_id = {a["id"]: a for a in self.articles}
        self.lock = threading.Lock()
        self.next_comment_id = 1 + max(
            [c["id"] for a in self.articles for c in a.get("comments", [])] + [9000])

    # ---- helpers -----------------------------------------------------------------------------

    @staticmethod
    def url(aid):
        return f"{SITE}/archives/{aid}"

    def avatar(self, email, size):
        u = self.user_by_email.get((email or "").lower())
        if u:
            return f"{SITE}/wp-content/uploads/avatars/{u['slug']}-{size}x{size}.png"
        h = hashlib.md5((email or "").strip().lower().encode()).hexdigest()
        return f"{SITE}/avatar/{h}?s={size}&amp;d=mm&amp;r=g"

    def user_avatar_urls(self, u):
        return {str(s): f"{SITE}/wp-content/uploads/avatars/{u['slug']}-{s}x{s}.png"
                for s in (24, 48, 96)}

    @staticmethod
    def approved_count(a):
        return sum(1 for c in a.get("comments", []) if c.get("approved", True))

    # ---- page frame --------------------------------------------------------------------------

    def sidebar(self):
        sb = self.sidebar_data
        doors = "\n".join(f'<li class="page_item"><a href="{esc(d["url"])}">{esc(d["title"])}</a></li>'
                          for d in sb["doorways"])
        friends = "<br />\n".join(f'<a href="{esc(f["url"])}" target="_blank">{esc(f["title"])}</a>'
                                  for f in sb["friends"])
        menu = "\n".join(
            f'<li class="menu-item"><a href="{SITE}/archives/category/{c["slug"]}">{esc(c["name"])}</a></li>'
            for c in self.categories)
        return f"""<div id="sidebar" class="sidebar">
<header id="masthead" class="site-header" role="banner">
<div class="site-branding">
<p class="site-title"><a href="{SITE}/" rel="home">{esc(self.site["title"])}</a></p>
<p class="site-description">{esc(self.site["description"])}</p>
<button class="secondary-toggle">菜单和挂件</button>
</div>
</header>
<div id="secondary" class="secondary">
<nav id="site-navigation" class="main-navigation" role="navigation">
<div class="menu-main-container"><ul id="menu-main" class="nav-menu">
{menu}
</ul></div>
</nav>
<div id="widget-area" class="widget-area" role="complementary">
<aside id="text-7" class="widget widget_text"><h2 class="widget-title">{esc(sb["notice_title"])}</h2><div class="textwidget"><p>{"<br>".join(esc(x) for x in sb["notice"])}</p>
</div></aside>
<aside id="pages-3" class="widget widget_pages"><h2 class="widget-title">{esc(sb["doorway_title"])}</h2><ul>
{doors}
</ul></aside>
<aside id="text-6" class="widget widget_text"><h2 class="widget-title">{esc(sb["friends_title"])}</h2><div class="textwidget"><p>{friends}</p>
</div></aside>
<aside id="text-5" class="widget widget_text"><h2 class="widget-title">{esc(sb["explain_title"])}</h2><div class="textwidget"><p>{"<br>".join(esc(x) for x in sb["explain"])}</p>
</div></aside>
</div>
</div>
</div>"""

    def frame(self, title, body_class, main, head_extra=""):
        site_title = esc(self.site["title"])
        return f"""<!DOCTYPE html>
<html lang="zh-CN" class="no-js">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width">
<title>{esc(title) + " &#8211; " if title else ""}{site_title}</title>
<meta property="og:site_name" content="{site_title}" />
<meta property="og:title" content="{esc(title or self.site["title"])}" />
<meta name="twitter:card" content="summary" />
{head_extra}<link rel='stylesheet' id='twentyfifteen-fonts-css' href='{SITE}/wp-content/themes/twentyfifteen/fonts.css?ver=1.0' type='text/css' media='all' />
<link rel='stylesheet' id='twentyfifteen-style-css' href='{SITE}/wp-content/themes/twentyfifteen/style.css?ver=4.9.8' type='text/css' media='all' />
<script type='text/javascript' src='{SITE}/wp-includes/js/jquery/jquery.js?ver=1.12.4'></script>
<script type='text/javascript' src='{SITE}/wp-content/plugins/ajax-page-loader/ajax-page-loader.js?ver=1.5'></script>
<script type='text/javascript' src='{SITE}/wp-content/plugins/float-to-top-button/js/float-to-top.js?ver=2.3'></script>
<script type='text/javascript' src='{SITE}/wp-content/plugins/wp-pagenavi/pagenavi.js?ver=2.70'></script>
<script type='text/javascript' src='{SITE}/wp-content/themes/twentyfifteen/js/driver.js?ver=1.0'></script>
</head>
<body class="{body_class}">
<div id="page" class="hfeed site">
<a class="skip-link screen-reader-text" href="#content">跳至内容</a>
{self.sidebar()}
<div id="content" class="site-content">
<div id="primary" class="content-area">
<main id="main" class="site-main" role="main">
{main}
</main>
</div>
</div>
<footer id="colophon" class="site-footer" role="contentinfo">
<div class="site-info"><a href="https://cn.wordpress.org/">自豪地采用WordPress</a></div>
</footer>
</div>
</body>
</html>
"""

    # ---- article pieces ----------------------------------------------------------------------

    def entry_meta(self, a, sticky_label):
        url = self.url(a["id"])
        parts = []
        if sticky_label:
            parts.append('<span class="sticky-post">置顶</span>')
        parts.append(f'<span class="posted-on"><span class="screen-reader-text">发布于 </span>'
                     f'<a href="{url}" rel="bookmark"><time class="entry-date published updated" '
                     f'datetime="{a["date"]}+08:00">{fmt_date(a["date"])}</time></a></span>')
        u = self.user_by_slug.get(a["author"]) if a.get("author") else None
        if u:
            parts.append(f'<span class="byline"><span class="author vcard"><span class="screen-reader-text">作者 </span>'
                         f'<a class="url fn n" href="{SITE}/archives/author/{u["slug"]}">{esc(u["name"])}</a></span></span>')
        cats = [self.cat_by_slug[s] for s in a.get("categories", []) if s in self.cat_by_slug]
        if cats:
            parts.append('<span class="cat-links"><span class="screen-reader-text">分类 </span>' + "、".join(
                f'<a href="{SITE}/archives/category/{c["slug"]}" rel="category tag">{esc(c["name"])}</a>'
                for c in cats) + "</span>")
        tags = [self.tag_by_slug[s] for s in a.get("tags", []) if s in self.tag_by_slug]
        if tags:
            parts.append('<span class="tags-links"><span class="screen-reader-text">标签 </span>' + "、".join(
                f'<a href="{SITE}/archives/tag/{t["slug"]}" rel="tag">{esc(t["name"])}</a>'
                for t in tags) + "</span>")
        n = self.approved_count(a)
        if a.get("comment_status") == "open" or n:
            label = "发表评论" if n == 0 else f"{n}条评论"
            anchor = "#respond" if n == 0 else "#comments"
            parts.append(f'<span class="comments-link"><a href="{url}{anchor}">{label}'
                         f'<span class="screen-reader-text">于《{esc(a["title"])}》</span></a></span>')
        return "\n".join(parts)

    def post_classes(self, a, sticky):
        cls = [f"post-{a['id']}", "post", "type-post", "status-publish", "format-standard"]
        if sticky:
            cls.append("sticky")
        cls.append("hentry")
        cls += [f"category-{s}" for s in a.get("categories", [])]
        cls += [f"tag-{s}" for s in a.get("tags", [])]
        return " ".join(cls)

    def list_article(self, a, front_first_page, search):
        url = self.url(a["id"])
        sticky_label = front_first_page and a.get("sticky")
        if search:
            text = re.sub(r"<[^>]+>", "", a["content"].split(MORE)[0]).strip()
            text = re.sub(r"\s+", " ", text)
            body = (f'<div class="entry-summary">\n<p>{esc(text)} &hellip; <a href="{url}" class="more-link">'
                    f'继续阅读<span class="screen-reader-text">{esc(a["title"])}</span></a></p>\n</div>')
        else:
            head, sep, _ = a["content"].partition(MORE)
            more = (f'\n<p><a href="{url}#more-{a["id"]}" class="more-link">继续阅读<span class="screen-reader-text">'
                    f'{esc(a["title"])}</span></a></p>') if sep else ""
            body = f'<div class="entry-content">\n{head.strip()}{more}\n</div>'
        return f"""<article id="post-{a["id"]}" class="{self.post_classes(a, sticky_label)}">
<header class="entry-header">
<h2 class="entry-title"><a href="{url}" rel="bookmark">{esc(a["title"])}</a></h2>
</header>
{body}
<footer class="entry-footer">
{self.entry_meta(a, sticky_label)}
</footer>
</article>"""

    # ---- list pages --------------------------------------------------------------------------

    def pagenavi(self, base, page, total):
        """WP-PageNavi; base is the list URL without '/page/N'."""
        if total <= 1:
            return ""
        link = lambda n: f"{base}/page/{n}"
        out = [f'<span class="pages">第 {page} 页，共 {total} 页</span>']
        if page > 1:
            out.append(f'<a class="first" aria-label="First Page" href="{link(1)}">&laquo; 首页</a>')
            out.append(f'<a class="previouspostslink" rel="prev" aria-label="上一页" href="{link(page - 1)}">&laquo;</a>')
        for n in range(1, total + 1):
            if n == page:
                out.append(f'<span aria-current="page" class="current">{n}</span>')
            else:
                rel = ' rel="prev"' if n == page - 1 else (' rel="next"' if n == page + 1 else "")
                cls = "smaller" if n < page else "larger"
                out.append(f'<a class="page {cls}" title="第 {n} 页"{rel} href="{link(n)}">{n}</a>')
        if page < total:
            out.append(f'<a class="nextpostslink" rel="next" aria-label="下一页" href="{link(page + 1)}">&raquo;</a>')
            out.append(f'<a class="last" aria-label="Last Page" href="{link(total)}">尾页 &raquo;</a>')
        return '<div class="wp-pagenavi" role="navigation">\n' + "\n".join(out) + "\n</div>"

    def no_results(self, search):
        tip = ("抱歉，没有符合您搜索条件的结果。请换其它关键词再试。" if search
               else "我们似乎无法找到您要的内容。或许搜索能有所帮助。")
        return f"""<section class="no-results not-found">
<header class="page-header"><h1 class="page-title">未找到</h1></header>
<div class="page-content">
<p>{tip}</p>
<form role="search" method="get" class="search-form" action="{SITE}/">
<label><span class="screen-reader-text">搜索：</span><input type="search" class="search-field" placeholder="搜索&hellip;" value="" name="s" /></label>
<input type="submit" class="search-submit screen-reader-text" value="搜索" />
</form>
</div>
</section>"""

    def list_page(self, kind, arts, page, base, header, title, body_class):
        """The list page HTML; a page past the last one has no articles (answered with 200)."""
        total = max(1, -(-len(arts) // PER_PAGE))
        chunk = arts[(page - 1) * PER_PAGE: page * PER_PAGE] if page >= 1 else []
        front_first = kind == "home" and page == 1
        if chunk:
            main = (header + "\n" if header else "") + "\n".join(
                self.list_article(a, front_first, kind == "search") for a in chunk)
            main += "\n" + self.pagenavi(base, page, total)
        else:
            # twentyfifteen's content-none: no archive header, a "nothing found" section
            main = self.no_results(kind == "search")
        return self.frame(title, body_class + (" paged" if page > 1 else ""), main)

    def home(self, page):
        with self.lock:
            sticky = [a for a in self.articles if a.get("sticky")]
            rest = [a for a in self.articles if not a.get("sticky")]
            return 200, self.list_page("home", sticky + rest, page, SITE, "", "", "home blog")

    def category(self, slug, page):
        c = self.cat_by_slug.get(slug) or next(
            (x for x in self.categories if x["name"] == slug), None)
        with self.lock:
            if not c:
                return 404, self.frame("未找到页面", "error404", self.no_results(False))
            arts = [a for a in self.articles if c["slug"] in a.get("categories", [])]
            header = (f'<header class="page-header">\n<h1 class="page-title">分类：{esc(c["name"])}</h1>\n'
                      f'</header>')
            return 200, self.list_page("category", arts, page, f"{SITE}/archives/category/{c['slug']}",
                                       header, c["name"], f"archive category category-{c['slug']}")

    def tag(self, key, page):
        k = key.strip().lower()
        t = next((x for x in self.tags if x["slug"].lower() == k or x["name"].lower() == k), None)
        with self.lock:
            if not t:
                return 404, self.frame("未找到页面", "error404", self.no_results(False))
            arts = [a for a in self.articles if t["slug"] in a.get("tags", [])]
            header = f'<header class="page-header">\n<h1 class="page-title">标签：{esc(t["name"])}</h1>\n</header>'
            return 200, self.list_page("tag", arts, page, f"{SITE}/archives/tag/{t['slug']}",
                                       header, t["name"], f"archive tag tag-{t['slug']}")

    def author(self, slug, page):
        u = self.user_by_slug.get(slug) or next(
            (x for x in self.users if x["slug"].lower() == slug.lower()), None)
        with self.lock:
            if not u:
                return 404, self.frame("未找到页面", "error404", self.no_results(False))
            arts = [a for a in self.articles if a.get("author") == u["slug"]]
            desc = (f'\n<div class="taxonomy-description"><p>{esc(u["description"])}</p>\n</div>'
                    if u.get("description") else "")
            header = (f'<header class="page-header">\n<h1 class="page-title">作者：<span class="vcard">'
                      f'{esc(u["name"])}</span></h1>{desc}\n</header>')
            return 200, self.list_page("author", arts, page, f"{SITE}/archives/author/{u['slug']}",
                                       header, u["name"], f"archive author author-{u['slug']}")

    def search(self, key, page):
        terms = [t.lower() for t in key.split() if t]
        with self.lock:
            arts = []
            if terms:
                for a in self.articles:
                    hay_t = a["title"].lower()
                    hay_c = re.sub(r"<[^>]+>", " ", a["content"]).lower()
                    if all(t in hay_t or t in hay_c for t in terms):
                        arts.append(a)
            header = f'<header class="page-header">\n<h1 class="page-title">搜索结果：{esc(key)}</h1>\n</header>'
            return 200, self.list_page("search", arts, page, f"{SITE}/search/{quote(key, safe='')}",
                                       header, f"搜索 {key} 的结果", "search search-results")

    # ---- article page ------------------------------------------------------------------------

    def threads(self, a):
        """Top-level comments (oldest first), each with its children, as (comment, [children])."""
        comments = sorted(a.get("comments", []), key=lambda c: (c["date"], c["id"]))
        ids = {c["id"] for c in comments}
        kids = {}
        for c in comments:
            p = c.get("parent", 0)
            kids.setdefault(p if p in ids else 0, []).append(c)
        return kids

    def comment_pages(self, a):
        kids = self.threads(a)
        tops = kids.get(0, [])
        return kids, tops, max(1, -(-len(tops) // COMMENTS_PER_PAGE))

    def render_comment(self, a, c, kids, depth, parity):
        cid = c["id"]
        author_html = esc(c["author"])
        if c.get("url"):
            author_html = f'<a href="{esc(c["url"])}" rel="external nofollow" class="url">{author_html}</a>'
        u = self.user_by_email.get((c.get("email") or "").lower())
        cls = ["comment"]
        if u:
            cls += ["byuser", f"comment-author-{u['slug']}"]
            if u["slug"] == a.get("author"):
                cls.append("bypostauthor")
        cls.append("even" if parity == "even" else "odd alt")
        if depth == 1:
            cls.append("thread-even" if parity == "even" else "thread-odd thread-alt")
        cls.append(f"depth-{depth}")
        children = kids.get(cid, [])
        if children:
            cls.append("parent")
        held = "" if c.get("approved", True) else '\n<em class="comment-awaiting-moderation">您的评论正在等待审核。</em>'
        reply = ""
        if a.get("comment_status") == "open" and depth < MAX_DEPTH and c.get("approved", True):
            reply = (f'\n<div class="reply"><a rel="nofollow" class="comment-reply-link" '
                     f'href="{self.url(a["id"])}?replytocom={cid}#respond" data-commentid="{cid}" '
                     f'data-postid="{a["id"]}" data-belowelement="div-comment-{cid}" data-respondelement="respond" '
                     f'aria-label="回复给{esc(c["author"])}">回复</a></div>')
        out = [f'<li id="comment-{cid}" class="{" ".join(x for x in cls if x)}">',
               f'<article id="div-comment-{cid}" class="comment-body">',
               '<footer class="comment-meta">',
               '<div class="comment-author vcard">',
               f'<img alt="" src="{self.avatar(c.get("email"), 56)}" class="avatar avatar-56 photo" height="56" width="56" />',
               f'<b class="fn">{author_html}</b> <span class="says">说道：</span>',
               '</div>',
               f'<div class="comment-metadata"><a href="{self.url(a["id"])}#comment-{cid}">'
               f'<time datetime="{c["date"]}+08:00">{fmt_date(c["date"])} {fmt_time(c["date"])}</time></a></div>'
               + held,
               '</footer>',
               f'<div class="comment-content">\n{autop(c["content"])}\n</div>' + reply,
               '</article>']
        if children:
            if depth < MAX_DEPTH:
                out.append('<ol class="children">')
                for ch in children:
                    out.append(self.render_comment(a, ch, kids, depth + 1, "odd" if parity == "even" else "even"))
                out.append('</ol>')
                out.append('</li>')
            else:
                # past the maximum depth, WordPress lists the replies as siblings at that depth
                out.append('</li>')
                for ch in children:
                    out.append(self.render_comment(a, ch, kids, depth, parity))
            return "\n".join(out)
        out.append('</li>')
        return "\n".join(out)

    def comment_nav(self, aid, cpage, pages):
        if pages <= 1:
            return ""
        links = []
        if cpage > 1:
            links.append(f'<div class="nav-previous"><a href="{SITE}/archives/{aid}/comment-page-{cpage - 1}#comments">早期评论</a></div>')
        if cpage < pages:
            links.append(f'<div class="nav-next"><a href="{SITE}/archives/{aid}/comment-page-{cpage + 1}#comments">新评论</a></div>')
        return ('<nav class="navigation comment-navigation" role="navigation">\n'
                '<h2 class="screen-reader-text">评论导航</h2>\n<div class="nav-links">'
                + "".join(links) + "</div>\n</nav>")

    def comments_area(self, a, cpage):
        if a.get("comment_status") != "open" and not a.get("comments"):
            return ""
        kids, tops, pages = self.comment_pages(a)
        n = self.approved_count(a)
        parts = ['<div id="comments" class="comments-area">']
        if tops:
            parts.append(f'<h2 class="comments-title">\n《{esc(a["title"])}》上有{n}条评论</h2>')
            nav = self.comment_nav(a["id"], cpage, pages)
            if nav:
                parts.append(nav)
            parts.append('<ol class="comment-list">')
            chunk = tops[(cpage - 1) * COMMENTS_PER_PAGE: cpage * COMMENTS_PER_PAGE]
            for i, c in enumerate(chunk):
                parts.append(self.render_comment(a, c, kids, 1, "even" if i % 2 == 0 else "odd"))
            parts.append('</ol>')
            if nav:
                parts.append(nav)
        if a.get("comment_status") == "open":
            parts.append(f"""<div id="respond" class="comment-respond">
<h3 id="reply-title" class="comment-reply-title">发表评论 <small><a rel="nofollow" id="cancel-comment-reply-link" href="{self.url(a["id"])}#respond" style="display:none;">取消回复</a></small></h3>
<form action="{SITE}/wp-comments-post.php" method="post" id="commentform" class="comment-form" novalidate>
<p class="comment-notes"><span id="email-notes">您的电子邮箱地址不会被公开。</span> 必填项已用<span class="required">*</span>标注</p>
<p class="comment-form-comment"><label for="comment">评论</label> <textarea id="comment" name="comment" cols="45" rows="8" maxlength="65525" required="required"></textarea></p>
<p class="comment-form-author"><label for="author">名称 <span class="required">*</span></label> <input id="author" name="author" type="text" value="" size="30" maxlength="245" required='required' /></p>
<p class="comment-form-email"><label for="email">电子邮件 <span class="required">*</span></label> <input id="email" name="email" type="email" value="" size="30" maxlength="100" required='required' /></p>
<p class="comment-form-url"><label for="url">站点</label> <input id="url" name="url" type="url" value="" size="30" maxlength="200" /></p>
<p class="comment-form-cookies-consent"><input id="wp-comment-cookies-consent" name="wp-comment-cookies-consent" type="checkbox" value="yes" /> <label for="wp-comment-cookies-consent">在此浏览器中保存我的名字、电邮和网站，以便下次评论时使用。</label></p>
<p class="comment-subscription-form"><input type="checkbox" name="subscribe_comments" id="subscribe_comments" value="subscribe" /> <label for="subscribe_comments">新评论通过电子邮件通知我。</label></p>
<p class="comment-subscription-form"><input type="checkbox" name="subscribe_blog" id="subscribe_blog" value="subscribe" /> <label for="subscribe_blog">新文章通过电子邮件通知我。</label></p>
<p class="form-submit"><input name="submit" type="submit" id="submit" class="submit" value="发表评论" /> <input type='hidden' name='comment_post_ID' value='{a["id"]}' id='comment_post_ID' />
<input type='hidden' name='comment_parent' id='comment_parent' value='0' /></p>
</form>
</div>""")
        parts.append('</div>')
        return "\n".join(parts)

    def post_nav(self, a):
        idx = self.articles.index(a)
        newer = self.articles[idx - 1] if idx > 0 else None
        older = self.articles[idx + 1] if idx + 1 < len(self.articles) else None
        links = []
        if older:
            links.append(f'<div class="nav-previous"><a href="{self.url(older["id"])}" rel="prev"><span class="meta-nav" aria-hidden="true">上一篇</span> '
                         f'<span class="screen-reader-text">上一篇文章：</span> <span class="post-title">{esc(older["title"])}</span></a></div>')
        if newer:
            links.append(f'<div class="nav-next"><a href="{self.url(newer["id"])}" rel="next"><span class="meta-nav" aria-hidden="true">下一篇</span> '
                         f'<span class="screen-reader-text">下一篇文章：</span> <span class="post-title">{esc(newer["title"])}</span></a></div>')
        return ('<nav class="navigation post-navigation" role="navigation">\n<h2 class="screen-reader-text">文章导航</h2>\n'
                '<div class="nav-links">' + "".join(links) + "</div>\n</nav>")

    def article_page(self, aid, cpage=None):
        with self.lock:
            a = self.by_id.get(aid)
            if not a:
                return 404, self.frame("未找到页面", "error404", self.no_results(False))
            _, _, pages = self.comment_pages(a)
            if cpage is None:
                cpage = pages
            elif cpage < 1 or cpage > pages:
                return 404, self.frame("未找到页面", "error404", self.no_results(False))
            content = a["content"].replace(MORE, f'<p><span id="more-{aid}"></span></p>')
            u = self.user_by_slug.get(a["author"]) if a.get("author") else None
            author_info = ""
            if u:
                link = (f' <a class="author-link" href="{SITE}/archives/author/{u["slug"]}" rel="author">'
                        f'查看{esc(u["name"])}的所有文章</a>') if u.get("bio_link", True) else ""
                author_info = f"""<div class="author-info">
<h2 class="author-heading">发布者</h2>
<div class="author-avatar">
<img alt="" src="{SITE}/wp-content/uploads/avatars/{u["slug"]}-56x56.png" class="avatar avatar-56 photo" height="56" width="56" />
</div>
<div class="author-description">
<h3 class="author-title">{esc(u["name"])}</h3>
<p class="author-bio">
{esc(u.get("description", ""))}{link}
</p>
</div>
</div>"""
            main = f"""<article id="post-{aid}" class="{self.post_classes(a, False)}">
<header class="entry-header">
<h1 class="entry-title">{esc(a["title"])}</h1>
</header>
<div class="entry-content">
{content.strip()}
</div>
{author_info}
<footer class="entry-footer">
{self.entry_meta(a, False)}
</footer>
</article>
{self.comments_area(a, cpage)}
{self.post_nav(a)}"""
            head = f'<link rel="canonical" href="{self.url(aid)}" />\n'
            return 200, self.frame(a["title"], f"post-template-default single single-post postid-{aid} single-format-standard",
                                   main, head)

    # ---- comments ----------------------------------------------------------------------------

    def add_comment(self, form):
        """Returns (status, body, location, cookies)."""
        f = lambda k: (form.get(k) or [""])[0]
        content, author, email = f("comment").strip(), f("author").strip(), f("email").strip()
        pid = f("comment_post_ID").strip()
        with self.lock:
            a = self.by_id.get(int(pid)) if pid.isdigit() else None
            if not a:
                return 404, "<p>错误：文章不存在。</p>", None, []
            if a.get("comment_status") != "open":
                return 403, "<p>抱歉，此项目的评论已关闭。</p>", None, []
            if not author or not email:
                return 200, "<p>错误：请填写必填项目（姓名和电子邮箱地址）。</p>", None, []
            if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
                return 200, "<p>错误：请输入有效的电子邮箱地址。</p>", None, []
            if not content:
                return 200, "<p>错误：请输入评论内容。</p>", None, []
            for c in a["comments"]:
                if c["content"].strip() == content and (
                        c["author"] == author or c.get("email", "").lower() == email.lower()):
                    return 409, "<p>检测到重复评论；看来您已经提出过了！</p>", None, []
            parent = f("comment_parent").strip()
            parent = int(parent) if parent.isdigit() else 0
            if parent and not any(c["id"] == parent for c in a["comments"]):
                parent = 0
            cid = self.next_comment_id
            self.next_comment_id += 1
            a["comments"].append(dict(id=cid, parent=parent, author=author, email=email,
                                      url=f("url").strip(),
                                      date=datetime.now(TZ).replace(tzinfo=None, microsecond=0).isoformat(),
                                      content=content, approved=False))
            kids, tops, pages = self.comment_pages(a)
            top = cid
            parents = {c["id"]: c.get("parent", 0) for c in a["comments"]}
            while parents.get(top):
                top = parents[top]
            idx = next(i for i, c in enumerate(tops) if c["id"] == top)
            cpage = idx // COMMENTS_PER_PAGE + 1
            loc = (f"/archives/{a['id']}/comment-page-{cpage}#comment-{cid}" if pages > 1
                   else f"/archives/{a['id']}#comment-{cid}")
            cookies = []
            if f("wp-comment-cookies-consent") == "yes":
                h = hashlib.md5(SITE.encode()).hexdigest()
                for k, v in (("comment_author_", author), ("comment_author_email_", email),
                             ("comment_author_url_", f("url").strip())):
                    cookies.append(f"{k}{h}={quote(v, safe='')}; Max-Age=30000000; Path=/; Secure")
            sys.stderr.write(f"comment {cid} on {a['id']} (parent {parent}) by {author!r}, held;"
                             f" subscribe_comments={f('subscribe_comments')} subscribe_blog={f('subscribe_blog')}\n")
            return 302, "", loc, cookies

    # ---- JSON --------------------------------------------------------------------------------

    def categories_json(self, query):
        counts = {c["slug"]: 0 for c in self.categories}
        for a in self.articles:
            for s in a.get("categories", []):
                if s in counts:
                    counts[s] += 1
        items = [{"id": c["id"], "count": counts[c["slug"]], "description": c.get("description", ""),
                  "link": f"{SITE}/archives/category/{c['slug']}", "name": c["name"], "slug": c["slug"],
                  "taxonomy": "category", "parent": 0, "meta": []}
                 for c in sorted(self.categories, key=lambda c: c["name"])]
        return paged_json(items, query)

    def users_json(self, query):
        key = (query.get("search") or [""])[0].strip().lower()
        items = [{"id": u["id"], "name": u["name"], "url": "", "description": u.get("description", ""),
                  "link": f"{SITE}/archives/author/{u['slug']}", "slug": u["slug"],
                  "avatar_urls": self.user_avatar_urls(u), "meta": []}
                 for u in self.users
                 if not key or key in u["name"].lower() or key in u["slug"].lower()]
        return paged_json(items, query)


def paged_json(items, query):
    def num(k, d):
        v = (query.get(k) or [str(d)])[0]
        return int(v) if v.isdigit() and int(v) > 0 else d
    per, page = min(num("per_page", 10), 100), num("page", 1)
    total = len(items)
    pages = max(1, -(-total // per))
    if page > pages and total:
        return 400, {"code": "rest_post_invalid_page_number",
                     "message": "请求的页码大于总页数。", "data": {"status": 400}}, {}
    return 200, items[(page - 1) * per: page * per], {"X-WP-Total": str(total), "X-WP-TotalPages": str(pages)}


# ---------------------------------------------------------------------------------------------
# HTTP


def short_page(text):
    return f"<p>{text}</p>"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "nginx"
    timeout = 60
    blog = None  # set in main

    def version_string(self):
        return self.server_version

    def log_message(self, fmt, *args):
        sys.stderr.write(f"{self.client_address[0]} {fmt % args}\n")

    def log_request(self, code="-", size="-"):
        sys.stderr.write(f'{self.command} {self.path} {code}\n')

    def send(self, status, body, ctype="text/html; charset=UTF-8", headers=None, head_only=False):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            if isinstance(v, list):
                for x in v:
                    self.send_header(k, x)
            else:
                self.send_header(k, v)
        self.end_headers()
        if not head_only:
            self.wfile.write(data)

    def do_HEAD(self):
        self.do_GET(head_only=True)

    def do_GET(self, head_only=False):
        try:
            self.route_get(head_only)
        except (BrokenPipeError, ConnectionResetError):
            raise
        except Exception as e:  # keep serving; answer 500 with a short page
            sys.stderr.write(f"error on {self.path}: {e!r}\n")
            self.send(500, short_page("服务器错误"), head_only=head_only)

    def route_get(self, head_only):
        parts = urlsplit(self.path)
        path, query = parts.path, parse_qs(parts.query, keep_blank_values=True)
        try:  # a raw (not percent-encoded) UTF-8 path arrives as latin-1 text
            path = path.encode("latin-1").decode("utf-8")
        except UnicodeError:
            pass
        blog = self.blog
        segs = [s for s in path.split("/") if s != ""]

        def page_of(rest):
            # '', 'page/N' (trailing slashes allowed)
            if not rest:
                return 1
            if len(rest) == 2 and rest[0] == "page" and rest[1].isdigit():
                return int(rest[1])
            return None

        result = None
        if path.startswith("/wp-json/"):
            if segs == ["wp-json", "wp", "v2", "categories"]:
                result = blog.categories_json(query)
            elif segs == ["wp-json", "wp", "v2", "users"]:
                result = blog.users_json(query)
            if result is None:
                status, obj, hdrs = 404, {"code": "rest_no_route", "message": "未找到匹配URL和请求方式的路由。",
                                          "data": {"status": 404}}, {}
            else:
                status, obj, hdrs = result
            return self.send(status, json.dumps(obj), "application/json; charset=UTF-8", hdrs, head_only)

        if path.startswith("/wp-content/uploads/") or path.startswith("/avatar/"):
            if re.search(r"\.(png|jpe?g|gif|webp)$", path, re.I) or path.startswith("/avatar/"):
                return self.send(200, image_for(path, query), "image/png",
                                 {"Cache-Control": "max-age=31536000"}, head_only)
        if path.startswith(("/wp-content/", "/wp-includes/")):
            if path.endswith(".css"):
                return self.send(200, "/* stand-in */\n", "text/css; charset=UTF-8", None, head_only)
            if path.endswith(".js"):
                return self.send(200, "/* stand-in */\n", "application/javascript; charset=UTF-8", None, head_only)

        if not segs or segs[0] == "page":
            p = page_of(segs)
            if p is not None:
                result = blog.home(p)
        elif segs[0] == "archives" and len(segs) >= 2:
            if segs[1].isdigit():
                aid = int(segs[1])
                if len(segs) == 2:
                    result = blog.article_page(aid)
                elif len(segs) == 3 and re.fullmatch(r"comment-page-\d+", segs[2]):
                    result = blog.article_page(aid, int(segs[2][len("comment-page-"):]))
            elif segs[1] in ("category", "tag", "author") and len(segs) >= 3:
                p = page_of(segs[3:])
                if p is not None:
                    key = unquote(segs[2], encoding="utf-8", errors="replace")
                    result = {"category": blog.category, "tag": blog.tag, "author": blog.author}[segs[1]](key, p)
        elif segs[0] == "search":
            # /search/KEY/page/N, or an empty key: /search//page/N or /search/page/N
            raw = path[len("/search/"):] if path.startswith("/search/") else ""
            m = re.fullmatch(r"(.*?)/?(?:page/(\d+))?/?", raw)
            if m:
                key = unquote(m.group(1), encoding="utf-8", errors="replace")
                if key == "page" and m.group(2) is None:
                    key = ""
                result = blog.search(key, int(m.group(2) or 1))
        if result is None:
            return self.send(404, short_page("404 未找到页面"), head_only=head_only)
        status, body = result
        self.send(status, body, head_only=head_only)

    def do_POST(self):
        parts = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length > 0 else b""
        if parts.path.rstrip("/") != "/wp-comments-post.php":
            return self.send(404, short_page("404 未找到页面"))
        try:
            form = parse_qs(body.decode("utf-8", errors="replace"), keep_blank_values=True)
            status, text, loc, cookies = self.blog.add_comment(form)
        except Exception as e:
            sys.stderr.write(f"error on POST: {e!r}\n")
            return self.send(500, short_page("服务器错误"))
        if status == 302:
            host = self.headers.get("Host") or "blog.reimu.net"
            return self.send(302, "", headers={"Location": f"https://{host}{loc}", "Set-Cookie": cookies})
        self.send(status, text)


class Server(ThreadingHTTPServer):
    daemon_threads = True
    ssl_context = None

    def finish_request(self, request, client_address):
        # the TLS handshake happens here, in the connection's own thread
        request.settimeout(Handler.timeout)
        conn = self.ssl_context.wrap_socket(request, server_side=True)
        try:
            self.RequestHandlerClass(conn, client_address, self)
        finally:
            try:
                conn.close()
            except OSError:
                pass

    def handle_error(self, request, client_address):
        e = sys.exc_info()[1]
        sys.stderr.write(f"{client_address[0]} connection error: {e!r}\n")


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the blog's WordPress site (HTTPS).")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = ap.parse_args()

    with open(args.data, encoding="utf-8") as fh:
        Handler.blog = Blog(json.load(fh))

    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    ctx.set_alpn_protocols(["http/1.1"])

    Server.allow_reuse_address = True
    httpd = Server((args.host, args.port), Handler)
    httpd.ssl_context = ctx

    def stop(signum, frame):
        sys.stderr.write(f"signal {signum}: stopping\n")
        threading.Thread(target=httpd.shutdown, daemon=True).start()

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    sys.stderr.write(f"blog stand-in serving https://{args.host}:{args.port}/ from {args.data}\n")
    sys.stderr.flush()
    try:
        httpd.serve_forever(poll_interval=0.2)
    finally:
        httpd.server_close()
    sys.stderr.write("stopped\n")


if __name__ == "__main__":
    main()
