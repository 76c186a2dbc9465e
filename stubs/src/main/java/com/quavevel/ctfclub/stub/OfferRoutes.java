/*
 * Stand-in for the club's server, written from the app's callers: birthday offers (levels, gifts,
 * gift detail, application), shop zones and shops, and event bookings, as BirthdayOffersFragment,
 * BirthdayOfferDetailActivity, BirthdayApplyActivity, PrivilegeActivity, StaffRatingFragment and
 * EventBookingActivity call them.
 */
package com.quavevel.ctfclub.stub;

import static com.quavevel.ctfclub.stub.ClubServer.num;
import static com.quavevel.ctfclub.stub.ClubServer.obj;
import static com.quavevel.ctfclub.stub.ClubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

final class OfferRoutes {

	private final ClubServer s;

	OfferRoutes(ClubServer s) {
		this.s = s;
		s.on("birthday/getBirthdayCategory", this::categories);
		s.on("birthday/getBirthdayes", this::gifts);
		s.on("birthday/getBirthday", this::gift);
		s.on("apply/getshopzone", this::shopZones);
		s.on("apply/Birthday", this::applyBirthday);
		s.on("apply/Events", this::bookEvent);
	}

	/** An answer of the apply routes: "out" is "error" with "error", or "success" with "message". */
	static JsonObject out(boolean success, String text) {
		return success ? obj("out", "success", "status", "success", "message", text)
				: obj("out", "error", "status", "error", "error", text);
	}

	private JsonObject categories(ClubServer.Request r) {
		JsonArray list = new JsonArray();
		for (JsonObject l : s.list("levels")) {
			list.add(obj("member_level_id", num(l, "member_level_id"), "name", str(l, "name"), "description", str(l, "description")));
		}
		return obj("status", "success", "member_level", list);
	}

	private JsonObject item(ClubServer.Request r, JsonObject g) {
		return obj("gift_id", num(g, "gift_id"), "title", str(g, "title"), "description", str(g, "description"),
				"image", ClubServer.image(r, "gift-" + num(g, "gift_id")));
	}

	/** The gifts of a level, by "member_level_id" or by the level's name in "member_level". */
	private JsonObject gifts(ClubServer.Request r) {
		int levelId = r.i("member_level_id", 0);
		if (r.has("member_level")) {
			JsonObject l = s.find("levels", "name", r.p("member_level"));
			levelId = l == null ? -1 : num(l, "member_level_id");
		}
		List<JsonObject> items = new ArrayList<>();
		for (JsonObject g : s.list("gifts")) {
			if (levelId == 0 || num(g, "member_level_id") == levelId) {
				items.add(item(r, g));
			}
		}
		return ClubServer.page(r, items, "birthdayes", obj("status", "success"));
	}

	private JsonObject applied(String card, int giftId) {
		for (JsonObject a : s.list("birthday_applications")) {
			if (str(a, "member_card_number").equals(card) && num(a, "birthday_id") == giftId) {
				return a;
			}
		}
		return null;
	}

	/** A gift; its apply button shows for a member of its level who has not applied for it yet. */
	private JsonObject gift(ClubServer.Request r) {
		JsonObject g = s.find("gifts", "gift_id", r.p("birthday_id"));
		if (g == null) {
			return ClubServer.err("The offer is not found.");
		}
		JsonObject out = item(r, g);
		out.add("selectes", g.get("selectes"));
		JsonArray images = new JsonArray();
		images.add(obj("image", str(out, "image")));
		out.add("images", images);
		out.addProperty("member_level", str(MemberRoutes.level(s, num(g, "member_level_id")), "name"));
		JsonObject m = s.memberByCard(r.p("member_card_number"));
		if (m != null) {
			boolean can = num(m, "level_id") == num(g, "member_level_id") && applied(str(m, "member_card_number"), num(g, "gift_id")) == null;
			out.addProperty("button_book_show", can ? 1 : 0);
		}
		return obj("status", "success", "birthday", out);
	}

	/** Without "shop_zone_id" the zones, with it the zone's shops. */
	private JsonObject shopZones(ClubServer.Request r) {
		if (!r.has("shop_zone_id")) {
			return obj("status", "success", "shop_zones", s.data.get("shop_zones"));
		}
		JsonArray shops = new JsonArray();
		for (JsonObject shop : s.list("shops")) {
			if (str(shop, "shop_zone_id").equals(r.p("shop_zone_id"))) {
				shops.add(obj("shop_id", str(shop, "shop_id"), "name", str(shop, "name"), "address", str(shop, "address")));
			}
		}
		return obj("status", "success", "shops", shops);
	}

	private JsonObject applyBirthday(ClubServer.Request r) {
		JsonObject m = s.memberByCard(r.p("member_card_number"));
		JsonObject g = s.find("gifts", "gift_id", r.p("birthday_id"));
		if (m == null) {
			return out(false, "Please log in first.");
		}
		if (g == null) {
			return out(false, "The offer is not found.");
		}
		if (num(m, "level_id") != num(g, "member_level_id")) {
			return out(false, "This offer is for " + str(MemberRoutes.level(s, num(g, "member_level_id")), "name") + " members.");
		}
		if (applied(str(m, "member_card_number"), num(g, "gift_id")) != null) {
			return out(false, "You have already applied for this offer.");
		}
		if (!r.p("telephone").matches("\\d{8,11}")) {
			return out(false, "Please enter a valid mobile number.");
		}
		String collect;
		if (r.p("collect_type").equals("1")) {
			if (!r.has("address")) {
				return out(false, "Please enter your address.");
			}
			collect = "by post";
		} else if (r.p("collect_type").equals("2")) {
			JsonObject shop = s.find("shops", "shop_id", r.p("shop_id"));
			if (shop == null) {
				return out(false, "Please choose a shop.");
			}
			collect = "at " + str(shop, "name");
		} else {
			return out(false, "Please choose how to collect the gift.");
		}
		JsonObject a = obj("birthday_id", num(g, "gift_id"), "date", LocalDate.now().toString());
		for (String k : r.params.keySet()) {
			if (!k.equals("route")) {
				a.addProperty(k, r.p(k));
			}
		}
		s.append("birthday_applications", a);
		return out(true, "Your application for " + str(g, "title") + " has been received; you will collect it " + collect + ".");
	}

	/** Bookings of an event: one per member, and no more people than the event's quota. */
	static int booked(ClubServer s, int eventId) {
		int people = 0;
		for (JsonObject b : s.list("event_bookings")) {
			people += num(b, "activity_id") == eventId ? num(b, "carry_no") : 0;
		}
		return people;
	}

	static boolean hasBooking(ClubServer s, int eventId, String card) {
		for (JsonObject b : s.list("event_bookings")) {
			if (num(b, "activity_id") == eventId && str(b, "member_card_number").equals(card)) {
				return true;
			}
		}
		return false;
	}

	private JsonObject bookEvent(ClubServer.Request r) {
		JsonObject m = s.memberByCard(r.p("member_card_number"));
		JsonObject e = s.find("events", "events_id", r.p("activity_id"));
		if (m == null) {
			return out(false, "Please log in first.");
		}
		if (e == null || num(e, "open") != 1) {
			return out(false, "This event is not open for booking.");
		}
		int id = num(e, "events_id"), people = r.i("carry_no", 0);
		if (hasBooking(s, id, str(m, "member_card_number"))) {
			return out(false, "You have already booked this event.");
		}
		if (!r.p("telephone").matches("\\d{8,11}") && !(r.p("telephone").isEmpty() && r.p("email").contains("@"))) {
			return out(false, "Please enter a valid mobile number.");
		}
		if (people < 1 || people > num(e, "agree_number")) {
			return out(false, "Please choose 1 to " + num(e, "agree_number") + " people.");
		}
		if (!r.p("contact").equals("0") && !r.p("contact").equals("1")) {
			return out(false, "Please choose how to contact you.");
		}
		int left = num(e, "quota") - booked(s, id);
		if (people > left) {
			return out(false, left <= 0 ? "This event is fully booked." : "Only " + left + " places are left.");
		}
		JsonObject b = obj("activity_id", id, "carry_no", people, "date", LocalDate.now().toString());
		for (String k : r.params.keySet()) {
			if (!k.equals("route") && !b.has(k)) {
				b.addProperty(k, r.p(k));
			}
		}
		s.append("event_bookings", b);
		return out(true, "Thank you. Your booking for " + str(e, "title") + " (" + people + (people == 1 ? " person" : " people") + ") is confirmed.");
	}
}
