/*
 * Drives the policy endpoint over HTTP and checks each result twice: in the JSON reply and
 * directly in the database through JDBC. Every policy code is a test-specific prefix plus a
 * per-run suffix, so runs do not collide and the cleanup after all tests can delete exactly this
 * run's rows by pattern. The service reports some outcomes only in a "status" field of the body:
 * an unknown code comes back as HTTP 200 with 204 in the body. The status, linkedRoles and listed
 * helpers read state back.
 */
package com.ibm.sifs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * /ecomm/policy through the war on MariaDB: create (with role links), get, update, deactivate,
 * activate, list; then the validation of the policy document.
 */
class PolicyTest {

    /**
     * The first eight hex characters of a random UUID with the dashes removed, for example
     * "3f2a9c1b". It is static, so every test and the cleanup share the same suffix.
     */
    private static final String RUN = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    /**
     * Link rows go first because that delete finds its policy ids through a subquery on the policy
     * table. Deleting the policies first would empty the subquery and leave the links behind. The
     * pattern "T007%" plus RUN matches codes such as T007_LIFE_3f2a9c1b.
     */
    @AfterAll
    static void removePolicies() throws Exception {
        try (Connection con = WarClient.db()) {
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM policy_job_role_rel WHERE policy_id IN "
                    + "(SELECT policy_id FROM policy WHERE policy_code LIKE ?)")) {
                ps.setString(1, "T007%" + RUN);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM policy WHERE policy_code LIKE ?")) {
                ps.setString(1, "T007%" + RUN);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Builds {"policy": {...}} with a fixed name, type, subcategory and one feature
     * (emotionFeature, threshold 0.5). The role key is added only when roles are given, so
     * policy(code, "text") sends no role array at all.
     */
    private static JSONObject policy(String code, String description, String... roles) {
        JSONObject p = new JSONObject().put("policycode", code).put("policyname", "Conduct watch")
                .put("policytype", "role").put("policysubcategory", "conduct").put("policydescription", description)
                .put("features", new JSONArray().put(new JSONObject().put("name", "emotionFeature").put("threshold", 0.5)));
        if (roles.length > 0) {
            p.put("role", new JSONArray(roles));
        }
        return new JSONObject().put("policy", p);
    }

    /**
     * The path is appended to /ecomm/policy. A null body sends neither a content type nor a body.
     */
    private static HttpResponse<String> send(String method, String path, JSONObject body) throws Exception {
        return WarClient.send(method, WarClient.WAR + "/ecomm/policy" + path, body == null ? null : "application/json",
                body == null ? null : body.toString());
    }

    /**
     * The steps run in order and each depends on the state left by the one before: create, read,
     * update, deactivate, activate.
     */
    @Test
    void policyLifeCycle() throws Exception {
        String code = "T007_LIFE_" + RUN;

        HttpResponse<String> created = send("POST", "", policy(code, "first text", "Trader", "Supervisor"));
        assertEquals(200, created.statusCode(), created.body());
        assertEquals(200, new JSONObject(created.body()).getInt("status"));
        // linkedRoles sorts by role name, so Supervisor comes before Trader whatever order they
        // were sent in.
        assertEquals(List.of("Supervisor", "Trader"), linkedRoles(code));
        // After a create the policy_status column reads 1; after a deactivate it reads 0, and an
        // activate sets it back to 1.
        assertEquals(1, status(code));

        HttpResponse<String> one = send("GET", "/" + code, null);
        assertEquals(200, one.statusCode());
        JSONObject stored = new JSONObject(one.body()).getJSONObject("policy");
        assertEquals("first text", stored.getString("policydescription"));
        assertEquals("emotionFeature", stored.getJSONArray("features").getJSONObject(0).getString("name"));

        // The update sends only Trader as a role, but the test checks only that the description
        // changed.
        HttpResponse<String> updated = send("PUT", "", policy(code, "second text", "Trader"));
        assertEquals(200, updated.statusCode(), updated.body());
        assertEquals(200, new JSONObject(updated.body()).getInt("status"));
        assertEquals("second text", new JSONObject(send("GET", "/" + code, null).body())
                .getJSONObject("policy").getString("policydescription"));
        assertTrue(listed(code));

        HttpResponse<String> deactivated = send("PUT", "/deactivate/" + code, null);
        assertEquals(200, new JSONObject(deactivated.body()).getInt("status"), deactivated.body());
        assertEquals(0, status(code));
        assertFalse(listed(code), "a deactivated policy is not in the list");
        // still readable by its code
        assertEquals(200, send("GET", "/" + code, null).statusCode());

        HttpResponse<String> activated = send("PUT", "/activate/" + code, null);
        assertEquals(200, new JSONObject(activated.body()).getInt("status"), activated.body());
        assertEquals(1, status(code));
        assertTrue(listed(code));
    }

    @Test
    void unknownCodeIsReportedInTheBody() throws Exception {
        String code = "T007_NONE_" + RUN;
        for (HttpResponse<String> response : new HttpResponse[] {send("PUT", "", policy(code, "text")),
                send("PUT", "/deactivate/" + code, null), send("PUT", "/activate/" + code, null)}) {
            assertEquals(200, response.statusCode());
            assertEquals(204, new JSONObject(response.body()).getInt("status"), response.body());
        }
    }

    @Test
    void unregisteredRoleFails() throws Exception {
        String code = "T007_ROLE_" + RUN;
        // A role that is not in the role master table makes the create fail with HTTP 500 and the
        // exact message below.
        HttpResponse<String> response = send("POST", "", policy(code, "text", "Astronaut"));
        assertEquals(500, response.statusCode());
        assertEquals("Job role Astronaut not registered!!", new JSONObject(response.body()).getString("message"));
    }

    @Test
    void duplicateCodeFails() throws Exception {
        String code = "T007_TWICE_" + RUN;
        // The second POST with the same code must fail. The first row stays in the table until the
        // cleanup removes it.
        assertEquals(200, send("POST", "", policy(code, "text")).statusCode());
        assertEquals(500, send("POST", "", policy(code, "text")).statusCode());
    }

    @Test
    void validation() throws Exception {
        // Every refused document below uses this code, so the final check that it has no row (-1)
        // covers all the POST and PUT attempts.
        String code = "T007_BAD_" + RUN;
        assertRefused(policy("", "text"), "Validation error. Policy code cannot be empty or null.");
        // Only the start of the message is compared, so any text after it does not matter.
        assertRefused(policy("bad'code", "text"), "Validation error. Policy code can only have");
        JSONObject badDescription = policy(code, "text with a \"quote\"");
        assertRefused(badDescription, "Validation error. Policy description can only have");
        assertRefused(policy(code, "desk a; desk b"), "Validation error. Policy description can only have");
        JSONObject noName = policy(code, "text");
        noName.getJSONObject("policy").remove("policyname");
        assertRefused(noName, "Validation error. Policy name cannot be null.");
        JSONObject badRole = policy(code, "text", "Trader", "no\"role");
        // A bad character in a role is reported with the policy-type message, as asserted here.
        assertRefused(badRole, "Validation error. Policy Type can only have");
        JSONObject noFeatures = policy(code, "text");
        noFeatures.getJSONObject("policy").remove("features");
        assertRefused(noFeatures, "Validation error. Atleast one feature should be defined in the policy.");
        JSONObject emptyFeatures = policy(code, "text");
        // An empty features array is refused with the same message as a missing features key.
        emptyFeatures.getJSONObject("policy").put("features", new JSONArray());
        assertRefused(emptyFeatures, "Validation error. Atleast one feature should be defined in the policy.");
        JSONObject unnamedFeature = policy(code, "text");
        unnamedFeature.getJSONObject("policy").put("features", new JSONArray().put(new JSONObject().put("threshold", 1)));
        assertRefused(unnamedFeature, "Validation error. Feature name can only have");
        // A body that is not valid JSON gets HTTP 500; its body is not checked.
        HttpResponse<String> notJson = WarClient.send("POST", WarClient.WAR + "/ecomm/policy", "application/json", "{policy");
        assertEquals(500, notJson.statusCode());
        // Nothing of it was stored.
        assertEquals(-1, status(code));
    }

    /**
     * Sends the same document by POST and then by PUT. Each reply must have HTTP 500, a body
     * status of 500, and a message starting with messageStart. The body or the message is passed
     * as the failure text.
     */
    private static void assertRefused(JSONObject document, String messageStart) throws Exception {
        for (String method : new String[] {"POST", "PUT"}) {
            HttpResponse<String> response = send(method, "", document);
            assertEquals(500, response.statusCode(), response.body());
            JSONObject body = new JSONObject(response.body());
            assertEquals(500, body.getInt("status"));
            assertTrue(body.getString("message").startsWith(messageStart), body.getString("message"));
        }
    }

    /**
     * Scans the full list reply under its "policy" array, one entry at a time, for a matching
     * policycode.
     */
    private static boolean listed(String code) throws Exception {
        HttpResponse<String> all = send("GET", "", null);
        assertEquals(200, all.statusCode());
        JSONArray policies = new JSONObject(all.body()).getJSONArray("policy");
        for (int i = 0; i < policies.length(); i++) {
            if (code.equals(policies.getJSONObject(i).getString("policycode"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when no row exists, so a missing policy can be told apart from a deactivated one
     * (0).
     */
    private static int status(String code) throws Exception {
        try (Connection con = WarClient.db();
                PreparedStatement ps = con.prepareStatement("SELECT policy_status FROM policy WHERE policy_code = ?")) {
            ps.setString(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : -1;
            }
        }
    }

    /**
     * Joins policy to the link table and then to the role master to get role names, sorted by
     * name. Returns an empty list when the policy is unknown or has no links.
     */
    private static List<String> linkedRoles(String code) throws Exception {
        List<String> roles = new ArrayList<>();
        try (Connection con = WarClient.db();
                PreparedStatement ps = con.prepareStatement("SELECT r.party_job_role_name FROM policy p "
                        + "JOIN policy_job_role_rel l ON l.policy_id = p.policy_id "
                        + "JOIN party_job_role_master r ON r.party_job_role_id = l.party_job_role_id "
                        + "WHERE p.policy_code = ? ORDER BY r.party_job_role_name")) {
            ps.setString(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    roles.add(rs.getString(1));
                }
            }
        }
        return roles;
    }
}
