/*
 * Stand-in for the club's server, written from the app's callers: the contact and inquiry forms and
 * the staff rating (questions and answers), as ContactUsFragment, ServiceProductInquiryFragment and
 * StaffRatingFragment call them. What is sent is kept in ClubServer.received.
 */
package com.quavevel.ctfclub.stub;

import static com.quavevel.ctfclub.stub.ClubServer.obj;
import static com.quavevel.ctfclub.stub.ClubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SupportRoutes {

	private final ClubServer s;

	SupportRoutes(ClubServer s) {
		this.s = s;
		s.on("contact/contact", r -> enquiry(r, "contact"));
		s.on("inquiry/inquiry", r -> enquiry(r, "inquiry"));
		s.on("apply/getStaffsratingOption", this::ratingOptions);
		s.on("apply/Staffsrating", this::rating);
	}

	/** Keeps the form with the sizes of its attachments (image as base64, audio as a file). */
	private JsonObject enquiry(ClubServer.Request r, String kind) {
		List<String> errors = new ArrayList<>();
		if (r.p("name").length() < 3 || r.p("name").length() > 32) {
			errors.add("Please enter your name (3 to 32 characters).");
		}
		if (!r.p("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			errors.add("Please enter a valid e-mail address.");
		}
		if (r.p("enquiry").length() < 10) {
			errors.add("Please enter your enquiry (at least 10 characters).");
		}
		if (!errors.isEmpty()) {
			return obj("status", "error", "error", String.join("\n", errors));
		}
		JsonObject e = obj("type", kind, "gender", r.p("gender"), "name", r.p("name"), "email", r.p("email"), "enquiry", r.p("enquiry"));
		if (r.has("image")) {
			e.addProperty("image_bytes", java.util.Base64.getMimeDecoder().decode(r.p("image")).length);
		}
		for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
			e.addProperty(f.getKey() + "_file", r.p(f.getKey()));
			e.addProperty(f.getKey() + "_bytes", f.getValue().length);
		}
		s.received.add(e);
		return obj("status", "success", "message", "Thank you for your enquiry. We will reply soon.");
	}

	private JsonObject ratingOptions(ClubServer.Request r) {
		JsonArray list = new JsonArray();
		for (JsonObject o : s.list("staffsrating_options")) {
			JsonObject q = ClubServer.without(o, "value", "required");
			if (o.has("value")) {
				JsonArray values = new JsonArray();
				for (JsonElement e : o.getAsJsonArray("value")) {
					JsonObject v = e.getAsJsonObject().deepCopy();
					if (v.has("image")) { // the image type: the picture and its "selected" picture
						v.addProperty("value", ClubServer.image(r, str(v, "image")));
						v.addProperty("value2", ClubServer.image(r, str(v, "image") + "-on"));
						v.remove("image");
					}
					values.add(v);
				}
				q.add("value", values);
			}
			list.add(q);
		}
		return obj("status", "success", "optiones", list);
	}

	/** The answers given to a question: "option_values[ID]" or "option_values[ID][i]". */
	private static List<String> answers(ClubServer.Request r, String id) {
		List<String> out = new ArrayList<>();
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			String k = e.getKey();
			if ((k.equals("option_values[" + id + "]") || k.startsWith("option_values[" + id + "][")) && !e.getValue().trim().isEmpty()) {
				out.add(e.getValue().trim());
			}
		}
		return out;
	}

	/** Checks the answers against the questions; "error" is a list of messages. */
	private JsonObject rating(ClubServer.Request r) {
		JsonArray errors = new JsonArray();
		if (s.memberByCard(r.p("member_card_number")) == null) {
			if (!r.has("name")) {
				errors.add("Please enter your name.");
			}
			if (!r.p("telephone").matches("\\d{8,11}")) {
				errors.add("Please enter a valid mobile number.");
			}
		}
		JsonObject shop = s.find("shops", "shop_id", r.p("shop_id"));
		if (shop == null || !str(shop, "shop_zone_id").equals(r.p("shop_zone_id"))) {
			errors.add("Please choose the shop.");
		}
		if (!r.has("invoice_no")) {
			errors.add("Please enter the invoice number.");
		}
		JsonObject answers = new JsonObject();
		for (JsonObject o : s.list("staffsrating_options")) {
			String id = str(o, "staffsrating_option_id");
			List<String> given = answers(r, id);
			if (given.isEmpty()) {
				if (str(o, "required").equals("1")) {
					errors.add("Please answer: " + str(o, "title"));
				}
				continue;
			}
			if (o.has("value")) {
				List<String> allowed = new ArrayList<>();
				for (JsonElement e : o.getAsJsonArray("value")) {
					allowed.add(str(e.getAsJsonObject(), "staffsrating_option_value_id"));
				}
				if (!allowed.containsAll(given) || (!str(o, "type").equalsIgnoreCase("checkbox") && given.size() > 1)) {
					errors.add("Please choose a valid answer: " + str(o, "title"));
				}
			}
			answers.addProperty(id, String.join(",", given));
		}
		if (errors.size() > 0) {
			return obj("out", "error", "status", "error", "error", errors);
		}
		JsonObject rating = obj("type", "staff_rating", "answers", answers);
		for (String k : new String[]{"member_card_number", "name", "telephone_zone", "telephone", "gender", "invoice_no",
				"shop_zone_id", "shop_id", "saleman", "saleman_number", "opinion"}) {
			if (r.has(k)) {
				rating.addProperty(k, r.p(k));
			}
		}
		s.received.add(rating);
		return obj("out", "success", "status", "success", "message", "Thank you for your rating.");
	}
}
