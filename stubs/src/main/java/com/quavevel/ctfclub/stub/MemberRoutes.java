/*
 * Stand-in for the club's server, written from the app's callers: the member routes (member info,
 * profile options, address areas, profile edit, card image, QR and bar codes, points, point
 * transfer), as ProfileActivity, EditMyProfileActivity, MemberAreaFragment, QrCodeFragment,
 * PointActivity, PointTransferActivity and PrivilegeActivity call them.
 */
package com.quavevel.ctfclub.stub;

import static com.quavevel.ctfclub.stub.ClubServer.err;
import static com.quavevel.ctfclub.stub.ClubServer.login;
import static com.quavevel.ctfclub.stub.ClubServer.num;
import static com.quavevel.ctfclub.stub.ClubServer.obj;
import static com.quavevel.ctfclub.stub.ClubServer.str;
import static com.quavevel.ctfclub.stub.ClubServer.without;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

final class MemberRoutes {

	private static final String[] PROFILE_FIELDS = {"email", "birthday_month", "material_state",
			"address_country_id", "address", "language"};
	private static final String[] TITLES = {"", "Mr", "Ms", "Mrs", "Dr"};
	private final ClubServer s;

	MemberRoutes(ClubServer s) {
		this.s = s;
		// The data file gives expiry dates in months from today: each falls on the last day of that month.
		LocalDate today = LocalDate.now();
		for (JsonObject m : s.list("members")) {
			m.addProperty("expiry_date", endOfMonth(today, num(m, "expiry_months")));
			JsonArray records = new JsonArray();
			for (JsonElement e : m.getAsJsonArray("points")) {
				JsonArray p = e.getAsJsonArray();
				records.add(obj("points", p.get(0).getAsInt(), "expiry_date", endOfMonth(today, p.get(1).getAsInt())));
			}
			m.add("points", records);
		}
		s.on("member2/getMemberInfo", this::memberInfo);
		s.on("member2/getOption", this::options);
		s.on("member2/getArea", this::area);
		s.on("member2/edit", this::edit);
		s.on("connect/get_card_image", this::cardImage);
		s.on("member2/getQrCode", r -> code(r, "qr"));
		s.on("member2/getBarCode", r -> code(r, "bar"));
		s.on("member2/getPointList", this::pointList);
		s.on("member2/getFriendInfo", this::friendInfo);
		s.on("member2/pointTransfer", this::pointTransfer);
	}

	private static String endOfMonth(LocalDate today, int months) {
		LocalDate d = today.plusMonths(months);
		return d.withDayOfMonth(d.lengthOfMonth()).toString();
	}

	/* ------------------------------------------------------------------ what the member's data implies */

	static JsonObject level(ClubServer s, int id) {
		return s.find("levels", "member_level_id", String.valueOf(id));
	}

	static JsonObject level(ClubServer s, JsonObject m) {
		return level(s, num(m, "level_id"));
	}

	static int points(JsonObject m) {
		int total = 0;
		for (JsonElement e : m.getAsJsonArray("points")) {
			total += e.getAsJsonObject().get("points").getAsInt();
		}
		return total;
	}

	static String name(JsonObject m) {
		return str(m, "firstname") + " " + str(m, "lastname");
	}

	static int infoPercent(JsonObject m) {
		int filled = 0;
		for (String f : PROFILE_FIELDS) {
			filled += str(m, f).isEmpty() ? 0 : 1;
		}
		return filled * 100 / PROFILE_FIELDS.length;
	}

	static boolean mobileTips(JsonObject m) {
		return str(m, "telephone_validate").equals("0") || str(m, "password_temporary").equals("1");
	}

	/** Points expiring by the end of the month after next, as a notice ("" when none). */
	static String expiryNotice(JsonObject m) {
		String limit = endOfMonth(LocalDate.now(), 2);
		int expiring = 0;
		String first = null;
		for (JsonElement e : m.getAsJsonArray("points")) {
			String date = str(e.getAsJsonObject(), "expiry_date");
			if (date.compareTo(limit) <= 0) {
				expiring += num(e.getAsJsonObject(), "points");
				first = first == null || date.compareTo(first) < 0 ? date : first;
			}
		}
		return expiring == 0 ? "" : String.format("%,d points will expire on %s.", expiring, first);
	}

	static String money(int amount) {
		return String.format("HK$%,d", amount);
	}

	static int percent(int part, int whole) {
		return whole <= 0 ? 100 : Math.min(100, part * 100 / whole);
	}

	static String areaName(ClubServer s, String id) {
		return str(s.find("area_codes", "id", id), "name");
	}

	/** The log-in's "detail": the session fields and the member data MemberAreaFragment reads. */
	static JsonObject detail(ClubServer s, JsonObject m) {
		JsonObject l = level(s, m), next = level(s, num(m, "level_id") + 1);
		String nextName = next == null ? "" : str(next, "name");
		return obj("member_card_number", str(m, "member_card_number"), "customer_name", name(m), "display_name", name(m),
				"member_level", str(l, "name"), "area_code", areaName(s, str(m, "area_code")), "email", str(m, "email"),
				"point", String.valueOf(points(m)), "telephone", str(m, "telephone"), "member_black", str(m, "member_black"),
				"show_tips_box", infoPercent(m) < 100 ? 1 : 0, "show_mobile_tips_box", mobileTips(m) ? 1 : 0,
				"password_temporary", num(m, "password_temporary"),
				"show_close_expiry_notice", str(m, "expiry_date").compareTo(endOfMonth(LocalDate.now(), 2)) <= 0 ? 1 : 0,
				"Customer_Title_Desc_Eng", TITLES[Math.max(0, Math.min(4, num(m, "title")))],
				"Card_Level", num(l, "member_level_id"), "Last_Modify", obj("date", str(m, "expiry_date") + " 00:00:00"),
				"Card_Level_Desc", str(l, "name"), "NextCardLevelDesc", nextName,
				"Consume_Total", num(m, "consume_total"), "UpgradeNeedConsume", num(l, "upgrade"),
				"ReConsume_Total", num(m, "reconsume_total"), "RenewNeedConsume", num(l, "renew"));
	}

	/** getMemberInfo's "member": everything the profile, edit, points, transfer and privilege screens read. */
	private JsonObject memberInfo(ClubServer.Request r) {
		JsonObject m = s.memberByToken(r);
		if (m == null) {
			return login();
		}
		JsonObject l = level(s, m), next = level(s, num(m, "level_id") + 1);
		int consume = num(m, "consume_total"), reconsume = num(m, "reconsume_total");
		int upgrade = num(l, "upgrade"), renew = num(l, "renew");
		String month = str(m, "birthday_month"), day = str(m, "birthday_day");
		JsonObject member = without(m, "password_hash", "salt", "points", "level_id", "expiry_months", "consume_total",
				"reconsume_total");
		JsonObject extra = obj("name", name(m), "display_name", name(m), "realname_first", str(m, "firstname"),
				"realname_last", str(m, "lastname"), "card_number", str(m, "member_card_number"),
				"member_level", str(l, "name"), "expiryDate", str(m, "expiry_date"), "point", points(m),
				"show_mobile_tips_box", mobileTips(m) ? 1 : 0, "show_tips_box", infoPercent(m) < 100 ? "1" : "0",
				"info_per", String.valueOf(infoPercent(m)), "rewards", str(l, "rewards"),
				"member_level_image", ClubServer.image(r, "level-" + num(l, "member_level_id")),
				"next_member_level", next == null ? "0" : str(next, "name"),
				"pre_member_level", renew > 0 ? str(l, "name") : "0",
				"text_upgrading", next == null ? "" : "Spend to upgrade to " + str(next, "name"),
				"text_upgrading_consume", next == null ? "" : money(Math.max(0, upgrade - consume)) + " more",
				"text_renewing", renew > 0 ? "Spend to renew " + str(l, "name") : "",
				"text_renewing_consume", renew > 0 ? money(Math.max(0, renew - reconsume)) + " more" : "",
				"consumeTotal", money(consume), "reconsumeTotal", money(reconsume),
				"upgrade_per", String.valueOf(next == null ? 100 : percent(consume, upgrade)),
				"renew_per", String.valueOf(percent(reconsume, renew)),
				"expiry_point_notice", expiryNotice(m), "text_lorem_message", "",
				"area_code_text", areaName(s, str(m, "area_code")),
				"birthday_change", month.isEmpty() || day.isEmpty() ? "0" : "1",
				"birthday_text", month.isEmpty() || day.isEmpty() ? "" : day + " "
						+ Month.of(Integer.parseInt(month)).getDisplayName(TextStyle.FULL, Locale.ENGLISH),
				"address_country_text", areaText(str(m, "address_country_id")),
				"address_zone_text", areaText(str(m, "address_zone_id")),
				"address_city_text", areaText(str(m, "address_city_id")),
				"address_county_text", areaText(str(m, "address_county_id")));
		for (String k : extra.keySet()) {
			member.add(k, extra.get(k));
		}
		return obj("status", "success", "member", member);
	}

	/** The areas of the data file: [id, parent id, name]. */
	private List<JsonArray> areas() {
		List<JsonArray> out = new ArrayList<>();
		for (JsonElement e : s.data.getAsJsonArray("areas")) {
			out.add(e.getAsJsonArray());
		}
		return out;
	}

	private String areaText(String id) {
		for (JsonArray a : areas()) {
			if (a.get(0).getAsString().equals(id)) {
				return a.get(2).getAsString();
			}
		}
		return "";
	}

	private JsonArray areasUnder(int parent) {
		JsonArray list = new JsonArray();
		for (JsonArray a : areas()) {
			if (a.get(1).getAsInt() == parent) {
				list.add(obj("id", a.get(0).getAsInt(), "name", a.get(2).getAsString()));
			}
		}
		return list;
	}

	private JsonObject options(ClubServer.Request r) {
		JsonArray codes = new JsonArray();
		for (JsonObject a : s.list("area_codes")) {
			codes.add(obj("id", str(a, "id"), "name", str(a, "name")));
		}
		return obj("status", "success", "age_groups", s.data.get("age_groups"), "area_codes", codes,
				"countries", areasUnder(0), "maritals", s.data.get("maritals"), "languages", s.data.get("languages"));
	}

	private JsonObject area(ClubServer.Request r) {
		return obj("status", "success", "result", areasUnder(r.i("area_id", -1)));
	}

	/** Saves the profile; field errors come back in "all_error". */
	private JsonObject edit(ClubServer.Request r) {
		JsonObject m = s.memberByToken(r);
		if (m == null) {
			return login();
		}
		JsonObject errors = new JsonObject();
		if (r.has("email") && !r.p("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			errors.addProperty("email", "Please enter a valid e-mail address.");
		}
		if (r.params.containsKey("telephone")) {
			if (s.find("area_codes", "id", r.p("area_code")) == null) {
				errors.addProperty("area_code", "Please choose an area code.");
			}
			if (!r.p("telephone").matches("\\d{8,11}")) {
				errors.addProperty("telephone", "Please enter a valid mobile number.");
			}
		}
		boolean birthday = r.params.containsKey("birthday_month") || r.params.containsKey("birthday_day");
		int month = r.i("birthday_month", 0), day = r.i("birthday_day", 0);
		if (birthday && (month < 1 || month > 12)) {
			errors.addProperty("birthday_month", "Please choose the month of your birthday.");
		} else if (birthday && (day < 1 || day > Month.of(month).maxLength())) {
			errors.addProperty("birthday_day", "Please choose the day of your birthday.");
		}
		if (errors.size() > 0) {
			return obj("status", "error", "error", "Please check the marked fields.", "all_error", errors);
		}
		if (r.has("email") && str(m, "email").isEmpty()) {
			m.addProperty("email", r.p("email"));
		}
		if (r.params.containsKey("telephone")) {
			m.addProperty("area_code", r.p("area_code"));
			m.addProperty("telephone", r.p("telephone"));
		}
		if (birthday) {
			m.addProperty("birthday_month", String.valueOf(month));
			m.addProperty("birthday_day", String.valueOf(day));
		}
		String[][] fields = {{"material_state", "material_state"}, {"address_country_id", "address_country_id"},
				{"address_zone_id", "address_zone_id"}, {"address_city_id", "address_city_id"},
				{"address_county_id", "address_county_id"}, {"address", "address"}, {"postal_code", "postcode"},
				{"languages", "language"}, {"subscription_phone", "subscription_phone"},
				{"subscription_email", "subscription_email"}, {"subscription_message", "subscription_message"},
				{"subscription_mail", "subscription_mail"}};
		for (String[] f : fields) {
			if (r.params.containsKey(f[0])) {
				String v = r.p(f[0]);
				boolean id = f[1].endsWith("_id") || f[1].equals("material_state") || f[1].equals("language");
				m.addProperty(f[1], id && (v.equals("0") || v.equals("-1")) ? "" : v);
			}
		}
		return obj("status", "success", "message", "Your profile has been saved.");
	}

	private JsonObject cardImage(ClubServer.Request r) throws Exception {
		JsonObject m = s.memberByToken(r);
		if (m == null || !str(m, "member_card_number").equals(r.p("card_number"))) {
			return login();
		}
		byte[] png = Images.forPath("card-" + num(m, "level_id") + ".png");
		return obj("status", "success", "image", Base64.getEncoder().encodeToString(png));
	}

	private JsonObject code(ClubServer.Request r, String kind) {
		JsonObject m = s.memberByToken(r);
		if (m == null) {
			return login();
		}
		return obj("status", "success", "image", ClubServer.image(r, kind + "/" + str(m, "member_card_number")));
	}

	private JsonObject pointList(ClubServer.Request r) {
		JsonObject m = s.memberByToken(r);
		if (m == null) {
			return login();
		}
		JsonArray list = new JsonArray();
		for (JsonObject o : byExpiry(m)) {
			list.add(o);
		}
		return obj("status", "success", "points", list);
	}

	/** The member's point records, soonest-expiring first. */
	private static List<JsonObject> byExpiry(JsonObject m) {
		List<JsonObject> records = new ArrayList<>();
		for (JsonElement e : m.getAsJsonArray("points")) {
			records.add(e.getAsJsonObject());
		}
		records.sort((a, b) -> str(a, "expiry_date").compareTo(str(b, "expiry_date")));
		return records;
	}

	/** The friend's name for a transfer; refuses an unknown card and oneself. */
	private JsonObject friendInfo(ClubServer.Request r) {
		JsonObject me = s.memberByToken(r);
		if (me == null) {
			return login();
		}
		JsonObject friend = s.memberByCard(r.p("member_card_number"));
		if (friend == null) {
			return err("The card number is not registered.");
		}
		if (friend == me) {
			return err("You cannot transfer points to yourself.");
		}
		return obj("status", "success", "name", name(friend));
	}

	/** Moves points, soonest-expiring first, keeping their expiry dates; it needs a captcha getCaptcha issued. */
	private JsonObject pointTransfer(ClubServer.Request r) {
		JsonObject check = friendInfo(r);
		if (!str(check, "status").equals("success")) {
			return check;
		}
		if (!s.captchas.contains(r.p("captcha"))) {
			return err("The verification code is incorrect.");
		}
		JsonObject me = s.memberByToken(r), friend = s.memberByCard(r.p("member_card_number"));
		int amount = r.i("points", 0);
		if (amount <= 0) {
			return err("Please enter the number of points.");
		}
		if (amount > points(me)) {
			return err(String.format("You have only %,d points.", points(me)));
		}
		JsonArray kept = new JsonArray();
		int left = amount;
		for (JsonObject rec : byExpiry(me)) {
			int take = Math.min(left, num(rec, "points"));
			left -= take;
			if (take > 0) {
				friend.getAsJsonArray("points").add(obj("points", take, "expiry_date", str(rec, "expiry_date")));
			}
			if (num(rec, "points") > take) {
				kept.add(obj("points", num(rec, "points") - take, "expiry_date", str(rec, "expiry_date")));
			}
		}
		me.add("points", kept);
		s.captchas.remove(r.p("captcha")); // a captcha is good for one transfer
		return obj("status", "success", "message",
				String.format("%,d points have been transferred to %s.", amount, name(friend)));
	}
}
