/*
 * Stand-in for the club's server, written from the app's callers: the account routes (area codes,
 * salt, log-in, log-out, forgotten password, captcha, registration finish, password changes), as
 * LoginFragment, MenuFragment, ForgotPasswordActivity, FirstTimeRegActivity, ModifyPasswordFragment
 * and MemberAreaFragment call them.
 */
package com.quavevel.ctfclub.stub;

import static com.quavevel.ctfclub.stub.ClubServer.err;
import static com.quavevel.ctfclub.stub.ClubServer.login;
import static com.quavevel.ctfclub.stub.ClubServer.obj;
import static com.quavevel.ctfclub.stub.ClubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class AccountRoutes {

	private final ClubServer s;

	AccountRoutes(ClubServer s) {
		this.s = s;
		// The data file holds plain passwords; only their salted hashes are kept.
		for (JsonObject m : s.list("members")) {
			if (m.has("password")) {
				m.addProperty("password_hash", ClubServer.hashPassword(str(m, "password"), str(m, "salt")));
				m.remove("password");
			}
		}
		s.on("member2/getAreaCodeLimit", this::areaCodes);
		s.on("member2/salt", this::salt);
		s.on("member2/login", this::logIn);
		s.on("member2/logout", this::logout);
		s.on("member2/forgotten", this::forgotten);
		s.on("member2/getCaptcha", this::captcha);
		s.on("member2/getCaptchaImg", r -> Images.captcha(r.p("captcha")));
		s.on("connect/store_addresses", this::storeAddresses);
		s.on("connect/finish", this::finish);
		s.on("member2/changePassword", this::changePassword);
		s.on("password/changePassword", this::changeHashedPassword);
	}

	private JsonObject areaCodes(ClubServer.Request r) {
		JsonArray list = new JsonArray();
		for (JsonObject a : s.list("area_codes")) {
			if (a.get("limit").getAsBoolean()) {
				list.add(obj("id", str(a, "id"), "name", str(a, "name")));
			}
		}
		return obj("status", "success", "limit_area_codes", list);
	}

	private JsonObject member(ClubServer.Request r) {
		String card = r.has("member_card_number") ? r.p("member_card_number") : r.p("card_number");
		return s.memberByCardOrPhone(card, r.p("area_code"), r.p("telephone"));
	}

	/** The member's salt, keyed by card number, or by area code and mobile. */
	private JsonObject salt(ClubServer.Request r) {
		JsonObject m = member(r);
		if (m == null) {
			return err("The card number or mobile number is not registered.");
		}
		return obj("status", "success", "salt", str(m, "salt"));
	}

	private JsonObject logIn(ClubServer.Request r) {
		JsonObject m = member(r);
		if (m == null) {
			return err("The card number or mobile number is not registered.");
		}
		if (!r.p("password").equalsIgnoreCase(str(m, "password_hash"))) {
			return err("The password is incorrect.");
		}
		String token = s.newToken();
		s.tokens.put(token, str(m, "member_card_number"));
		return obj("status", "success", "token", token, "detail", MemberRoutes.detail(s, m));
	}

	private JsonObject logout(ClubServer.Request r) {
		if (s.tokens.remove(r.p("token")) == null) {
			return login();
		}
		return obj("status", "success", "message", "You have logged out.");
	}

	private JsonObject captcha(ClubServer.Request r) {
		String code = String.format("%04d", s.random.nextInt(10000));
		s.captchas.add(code);
		return obj("status", "success", "captcha", code);
	}

	/** Sets a temporary password and "sends" it by SMS (kept in the outbox). */
	private JsonObject forgotten(ClubServer.Request r) {
		if (!s.captchas.contains(r.p("captcha"))) {
			return err("The verification code is incorrect.");
		}
		JsonObject m = s.memberByCardOrPhone(r.p("member_card_number"), r.p("area_code"), r.p("telephone"));
		if (m == null) {
			return err("The card number or mobile number is not registered.");
		}
		s.captchas.remove(r.p("captcha")); // a captcha is good for one reset
		String temporary = String.format("%08d", s.random.nextInt(100000000));
		m.addProperty("password_hash", ClubServer.hashPassword(temporary, str(m, "salt")));
		m.addProperty("password_temporary", "1");
		s.outbox.add(obj("type", "sms", "member_card_number", str(m, "member_card_number"), "telephone", str(m, "telephone"),
				"password", temporary, "text", "Your temporary password is " + temporary + "."));
		String tel = str(m, "telephone");
		return obj("status", "success", "message", "A temporary password has been sent by SMS to your mobile ending "
				+ tel.substring(Math.max(0, tel.length() - 4)) + ".");
	}

	/** The branches where a new card can be collected. */
	private JsonObject storeAddresses(ClubServer.Request r) {
		JsonArray list = new JsonArray();
		for (JsonObject shop : s.list("shops")) {
			list.add(obj("Branch Code", str(shop, "code"), "Branch Long", str(shop, "name"),
					"District Desc", str(shop, "district"), "Brief Address", str(shop, "address")));
		}
		return obj("status", "success", "addresses", list);
	}

	/** Registration's last step: how the card is collected, and the birthday. */
	private JsonObject finish(ClubServer.Request r) {
		JsonObject m = s.memberByToken(r);
		if (m == null || !str(m, "member_card_number").equals(r.p("card_number"))) {
			// The screen reads only "message": a signed-out user is told to log in first.
			JsonObject out = login();
			out.addProperty("message", "Please log in with your card number first.");
			return out;
		}
		int mon = r.i("mon", 0), day = r.i("day", 0);
		if (mon < 1 || mon > 12 || day < 1 || day > 31) {
			return obj("status", "error", "error", "Please choose your birthday.", "message", "Please choose your birthday.");
		}
		String collect;
		if (r.p("getcard").equals("mail")) {
			if (!r.has("address")) {
				return obj("status", "error", "error", "Please enter your address.", "message", "Please enter your address.");
			}
			collect = "by post to " + r.p("address");
			m.addProperty("address", r.p("address"));
		} else {
			JsonObject shop = s.find("shops", "code", r.p("branch"));
			if (!r.p("getcard").equals("branch") || shop == null) {
				return obj("status", "error", "error", "Please choose a branch.", "message", "Please choose a branch.");
			}
			collect = "at " + str(shop, "name");
		}
		m.addProperty("birthday_month", String.valueOf(mon));
		m.addProperty("birthday_day", String.valueOf(day));
		return obj("status", "success", "message", "Thank you. Your card will be ready for you " + collect + ".");
	}

	/** ModifyPasswordFragment: the old password hashed with the member's salt, the new one plain. */
	private JsonObject changePassword(ClubServer.Request r) {
		JsonObject m = s.memberByToken(r);
		if (m == null) {
			return login();
		}
		if (!r.p("old_password").equalsIgnoreCase(str(m, "password_hash"))) {
			return obj("status", "error", "error_type", "old_password", "error", "The old password is incorrect.");
		}
		String password = r.p("password");
		if (password.length() < 6 || password.length() > 20) {
			return obj("status", "error", "error_type", "password", "error", "The password must have 6 to 20 characters.");
		}
		if (!password.equals(r.p("confirm"))) {
			return obj("status", "error", "error_type", "confirm", "error", "The passwords do not match.");
		}
		m.addProperty("password_hash", ClubServer.hashPassword(password, str(m, "salt")));
		m.addProperty("password_temporary", "0");
		return obj("status", "success", "message", "Your password has been changed.");
	}

	/**
	 * MemberAreaFragment: all three values hashed with the member's salt and no token, so the member
	 * is the one whose stored hash is the old password's.
	 */
	private JsonObject changeHashedPassword(ClubServer.Request r) {
		JsonObject m = s.find("members", "password_hash", r.p("old_password"));
		if (m == null || r.p("old_password").isEmpty()) {
			return obj("status", "error", "error_type", "old_password", "error", "The old password is incorrect.");
		}
		if (r.p("password").isEmpty() || !r.p("password").equalsIgnoreCase(r.p("confirm"))) {
			return obj("status", "error", "error_type", "confirm", "error", "The passwords do not match.");
		}
		m.addProperty("password_hash", r.p("password").toLowerCase());
		m.addProperty("password_temporary", "0");
		return obj("status", "success", "message", "Your password has been changed.");
	}
}
