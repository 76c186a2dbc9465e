/*
 * Stand-in for the club's server, written from the app's callers: the content routes (news,
 * newsletters, lifestyle journal, events, information pages, gold price), as
 * NewsPromotionsFragment, NewsletterFragment, LifestyleJournalFragment, EventsFragment, their detail
 * screens, AboutCtfClubFragment and MenuFragment call them.
 */
package com.quavevel.ctfclub.stub;

import static com.quavevel.ctfclub.stub.ClubServer.err;
import static com.quavevel.ctfclub.stub.ClubServer.num;
import static com.quavevel.ctfclub.stub.ClubServer.obj;
import static com.quavevel.ctfclub.stub.ClubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

final class ContentRoutes {

	private final ClubServer s;

	ContentRoutes(ClubServer s) {
		this.s = s;
		s.on("news/getNewsCategory", r -> obj("status", "success", "news_categories", s.data.get("news_categories")));
		s.on("news/getNewses", this::newses);
		s.on("news/getNews", this::news);
		s.on("newsletter/getNewsletterYears", this::newsletterYears);
		s.on("newsletter/getNewsletters", this::newsletters);
		s.on("lifestyle/getLifestyleCategory", r -> obj("status", "success", "lifestyle_categories", s.data.get("lifestyle_categories")));
		s.on("lifestyle/getLifestylees", this::lifestyles);
		s.on("lifestyle/getlifestyle", this::lifestyle);
		s.on("events/getYears", this::eventYears);
		s.on("events/getEventCategory", r -> obj("status", "success", "events_categories", s.data.get("events_categories")));
		s.on("events/getEventes", this::events);
		s.on("events/getEvent", this::event);
		s.on("information/getInformation", this::information);
		s.on("member2/getGoidPrice", r -> {
			JsonObject gold = s.data.getAsJsonObject("gold").deepCopy();
			gold.addProperty("status", "success");
			return gold;
		});
	}

	/** A list item: id, title, description, date and a placeholder image named by kind and id. */
	private static JsonObject item(ClubServer.Request r, JsonObject o, String idKey, String kind) {
		return obj(idKey, num(o, idKey), "title", str(o, "title"), "description", str(o, "description"),
				"date", str(o, "date"), "image", ClubServer.image(r, kind + "-" + num(o, idKey)));
	}

	/** A detail: the item, its category's name, its images and its video (when it has one). */
	private JsonObject detail(ClubServer.Request r, JsonObject o, String idKey, String kind, String categoryKey, String category) {
		JsonObject d = item(r, o, idKey, kind);
		d.addProperty(categoryKey, category);
		JsonArray images = new JsonArray();
		images.add(obj("image", str(d, "image")));
		d.add("images", images);
		if (o.has("video")) {
			String url = "http://" + r.host + "/video/" + str(o, "video") + ".mp4";
			d.addProperty("video", url);
			d.addProperty("video_url", url);
		}
		return d;
	}

	private JsonObject newses(ClubServer.Request r) {
		List<JsonObject> items = new ArrayList<>();
		for (JsonObject n : s.list("news")) {
			boolean match = r.p("highlight").equals("1") ? num(n, "highlight") == 1
					: !r.has("category_id") || str(n, "news_category_id").equals(r.p("category_id"));
			if (match) {
				items.add(item(r, n, "news_id", "news"));
			}
		}
		return ClubServer.page(r, items, "newses", obj("status", "success"));
	}

	private JsonObject news(ClubServer.Request r) {
		JsonObject n = s.find("news", "news_id", r.p("news_id"));
		if (n == null) {
			return err("The news is not found.");
		}
		String category = str(s.find("news_categories", "news_category_id", str(n, "news_category_id")), "name");
		return obj("status", "success", "news", detail(r, n, "news_id", "news", "news_category", category));
	}

	private JsonObject newsletterYears(ClubServer.Request r) {
		TreeSet<String> years = new TreeSet<>();
		for (JsonObject n : s.list("newsletters")) {
			years.add(str(n, "year"));
		}
		JsonArray list = new JsonArray();
		for (String y : years.descendingSet()) {
			list.add(y);
		}
		return obj("status", "success", "years", list);
	}

	/** Newest first, filtered by "year" (and "month") when given. */
	private JsonObject newsletters(ClubServer.Request r) {
		List<JsonObject> items = new ArrayList<>();
		for (JsonObject n : s.list("newsletters")) {
			if ((!r.has("year") || str(n, "year").equals(r.p("year"))) && (!r.has("month") || str(n, "month").equals(r.p("month")))) {
				String month = Month.of(num(n, "month")).getDisplayName(TextStyle.FULL, Locale.ENGLISH);
				items.add(obj("newsletter_id", str(n, "newsletter_id"), "year", str(n, "year"), "month", str(n, "month"),
						"title", "Club Newsletter " + month + " " + str(n, "year"),
						"image", ClubServer.image(r, "newsletter-" + str(n, "newsletter_id")),
						"link", "http://" + r.host + "/newsletter/" + str(n, "year") + "-" + str(n, "month") + ".html"));
			}
		}
		items.sort((a, b) -> Integer.compare(num(b, "year") * 100 + num(b, "month"), num(a, "year") * 100 + num(a, "month")));
		JsonObject out = ClubServer.page(r, items, "newsletters", obj("status", "success"));
		out.addProperty("newsletter_total", items.size());
		return out;
	}

	private JsonObject lifestyles(ClubServer.Request r) {
		List<JsonObject> items = new ArrayList<>();
		for (JsonObject l : s.list("lifestyles")) {
			if (!r.has("category_id") || str(l, "lifestyle_category_id").equals(r.p("category_id"))) {
				items.add(item(r, l, "lifestyle_id", "lifestyle"));
			}
		}
		return ClubServer.page(r, items, "lifestylees", obj("status", "success"));
	}

	private JsonObject lifestyle(ClubServer.Request r) {
		JsonObject l = s.find("lifestyles", "lifestyle_id", r.p("lifestyle_id"));
		if (l == null) {
			return err("The article is not found.");
		}
		String category = str(s.find("lifestyle_categories", "lifestyle_category_id", str(l, "lifestyle_category_id")), "name");
		return obj("status", "success", "lifestyle", detail(r, l, "lifestyle_id", "lifestyle", "lifestyle_category", category));
	}

	/** Entry 0 is the "all" label; the others hold a year in text.dates, newest first. */
	private JsonObject eventYears(ClubServer.Request r) {
		TreeSet<String> years = new TreeSet<>();
		for (JsonObject e : s.list("events")) {
			years.add(str(e, "date").substring(0, 4));
		}
		JsonArray list = new JsonArray();
		list.add(obj("text", "All"));
		for (String y : years.descendingSet()) {
			list.add(obj("text", obj("dates", y)));
		}
		return obj("status", "success", "years", list);
	}

	/** Category 1 is the featured events (the slides), any other all events; newest first, by "year". */
	private JsonObject events(ClubServer.Request r) {
		List<JsonObject> items = new ArrayList<>();
		for (JsonObject e : s.list("events")) {
			boolean match = (!r.p("category_id").equals("1") || num(e, "featured") == 1)
					&& (!r.has("year") || str(e, "date").startsWith(r.p("year")));
			if (match) {
				items.add(item(r, e, "events_id", "event"));
			}
		}
		items.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
		return ClubServer.page(r, items, "eventes", obj("status", "success"));
	}

	/**
	 * An event. "button_book_show": 2 for a guest (log in), 1 when the member can book, 3 when the
	 * member has booked, 0 when booking is closed or the event is fully booked (the app's 5 is a
	 * waiting list, which the stand-in does not keep).
	 */
	private JsonObject event(ClubServer.Request r) {
		JsonObject e = s.find("events", "events_id", r.p("event_id"));
		if (e == null) {
			return err("The event is not found.");
		}
		int id = num(e, "events_id");
		String category = str(s.find("events_categories", "events_category_id", num(e, "featured") == 1 ? "1" : "2"), "name");
		JsonObject d = detail(r, e, "events_id", "event", "events_category", category);
		JsonObject m = s.memberByCard(r.p("member_card_number"));
		int left = num(e, "quota") - OfferRoutes.booked(s, id);
		int button = num(e, "open") != 1 ? 0 : m == null ? 2
				: OfferRoutes.hasBooking(s, id, str(m, "member_card_number")) ? 3 : left <= 0 ? 0 : 1;
		d.addProperty("button_book_show", button);
		d.addProperty("agree_number", Math.max(0, Math.min(num(e, "agree_number"), left)));
		d.addProperty("term", str(e, "term"));
		return obj("status", "success", "events", d);
	}

	private JsonObject information(ClubServer.Request r) {
		JsonObject i = s.find("information", "information_id", r.p("information_id"));
		if (i == null) {
			return err("The page is not found.");
		}
		return obj("status", "success", "information", i);
	}
}
