/*
 * Checks that CompanyJson.parse fills defaults for blank fields and drops blank list entries,
 * blank prefixes and a bank block with too little in it. It also checks that the etag comes from
 * the body when present, otherwise from the header with its weak marker and quotes removed.
 * Finally it checks which employee states unlock the company block.
 */
package de.zenvozo.pdf.net

import de.zenvozo.pdf.company.CompanyJson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CompanyJsonTest {
    @Test fun parseFillsDefaultsAndDropsBlanks() {
        // A bank holding only a BIC parses to null, the blank extra value and blank offer prefix
        // are dropped, and "verified":1 is read as true.
        val d = CompanyJson.parse(JSONObject("""{"company":{"name":"Muster GmbH","country":"","bank":{"bic":"X"},
            "extra":[{"label":"A","value":"1"},{"label":"B","value":""},{"label":"C","value":"3"}],
            "numberPrefixes":{"invoice":"RE-","offer":""}},
            "employee":{"authority":"","role":"","maySign":true,"verified":1,"signature":{"status":""}}}"""), "W/\"abc\"")
        assertEquals("DE", d.company.country)
        assertNull(d.company.bank)
        assertEquals(listOf("A" to "1", "C" to "3"), d.company.extra)
        assertEquals(mapOf("invoice" to "RE-"), d.company.numberPrefixes)
        assertEquals("none", d.employee.authority)
        assertEquals("member", d.employee.role)
        assertEquals("none", d.employee.signatureStatus)
        assertTrue(d.employee.verified)
        assertEquals("abc", d.etag)
        // A body etag takes precedence over the header's.
        assertEquals("body", CompanyJson.parse(JSONObject("""{"etag":"body"}"""), "\"hdr\"").etag)
        // The company block needs a prefix-giving authority and an approved signature.
        assertNull(d.employee.authorityPrefix)
        // Authority "ia" yields the prefix "i. A.", and with an approved signature the block is
        // allowed, but not once verified is false.
        val e = d.employee.copy(authority = "ia", signatureStatus = "approved")
        assertEquals("i. A.", e.authorityPrefix)
        assertTrue(e.mayUseCompanyBlock)
        assertFalse(e.copy(verified = false).mayUseCompanyBlock)
    }
}
