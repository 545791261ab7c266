/*
 * Parses manifest header strings with ManifestParser, turns the clauses into OSGi requirements and
 * capabilities, and matches pairs of them with ManifestClause.match. The two helpers parse one
 * header and return its first capability or requirement. The checks cover typed attributes, the
 * filters built from execution-environment and native-code headers, and the two extra flags of
 * match: a strict version check and skipping the filter. They also cover which malformed headers
 * are rejected and what line the error reports.
 */
package com.zalnoren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.osgi.framework.Version;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;

import com.zalnoren.util.manparser.InvalidManifestException;
import com.zalnoren.util.manparser.ManifestClause;
import com.zalnoren.util.manparser.ManifestHeader;
import com.zalnoren.util.manparser.ManifestParser;

/**
 * Runs inside the framework: headers parsed into clauses, entries and filters, and matched.
 */
public class ManifestTest {

	/**
	 * Parses the value as a Provide-Capability header and returns its first capability.
	 */
	private static Capability capability(String value) throws InvalidManifestException {
		return ManifestParser.getCapabilities(ManifestParser.parse("Provide-Capability", value), null).get(0);
	}

	/**
	 * Parses under the given header name, so the same helper serves Require-Capability,
	 * Bundle-RequiredExecutionEnvironment and Bundle-NativeCode.
	 */
	private static Requirement requirement(String name, String value) throws InvalidManifestException {
		return ManifestParser.getRequirements(ManifestParser.parse(name, value), null).get(0);
	}

	@Test
	public void headersAreParsedIntoTypedClausesAndMatched() throws Exception {
		// a and b share one set of parameters, yet the header yields three clauses, so each name
		// gets its own clause that carries those parameters.
		final ManifestHeader imports = ManifestParser.parse("Import-Package",
				"a;b;version=\"[1,2)\";resolution:=optional,c");
		assertEquals(3, imports.getClauses().size());
		assertEquals("optional", imports.getClause("b").getDirective("resolution"));
		assertEquals("[1,2)", imports.getClause("a").getAttribute("version"));
		final Requirement packageA = ManifestParser.getRequirements(imports, null).get(0);
		assertEquals("osgi.wiring.package", packageA.getNamespace());
		assertEquals("a", packageA.getAttributes().get("osgi.wiring.package"));

		// Typed attributes are converted: Version to an OSGi Version, List<Long> to a list of
		// longs, and Double to a double.
		final Capability codec = capability(
				"codec;codec=json;version:Version=1.5;sizes:List<Long>=\"1,2\";ratio:Double=0.5");
		assertEquals("codec", codec.getNamespace());
		assertEquals(new Version(1, 5, 0), codec.getAttributes().get("version"));
		assertEquals(Arrays.asList(1L, 2L), codec.getAttributes().get("sizes"));
		assertEquals(0.5, codec.getAttributes().get("ratio"));
		assertTrue(ManifestClause.match(requirement("Require-Capability", "codec;filter:=\"(&(codec=json)(version>=1.2))\""), codec));
		assertFalse(ManifestClause.match(requirement("Require-Capability", "codec;filter:=\"(codec=xml)\""), codec));

		// Each environment becomes an osgi.ee and version pair, and the pairs are OR-ed together.
		assertEquals("(|(&(osgi.ee=JavaSE)(version=17))(&(osgi.ee=OSGi/Minimum)(version=1.2)))",
				requirement("Bundle-RequiredExecutionEnvironment", "JavaSE-17,OSGi/Minimum-1.2").getDirectives().get("filter"));
		// The two osname values are OR-ed within the clause and osversion 5.0 becomes >=5.0.0; the
		// trailing * adds no alternative but makes the requirement optional.
		final Requirement nativeCode = requirement("Bundle-NativeCode", "lib/a.so;lib/b.so;osname=Linux;osname=FreeBSD;osversion=5.0,*");
		assertEquals("(|(&(|(osgi.native.osname~=Linux)(osgi.native.osname~=FreeBSD))(osgi.native.osversion>=5.0.0)))",
				nativeCode.getDirectives().get("filter"));
		assertEquals("optional", nativeCode.getDirectives().get("resolution"));
	}

	@Test
	public void nativeClausesAreAndedAndOnlyATrailingStarIsOptional() throws Exception {
		// A leading * is not a trailing one, so this requirement stays mandatory.
		final Requirement r = requirement("Bundle-NativeCode",
				"*,lib/a.so;osname=Linux;processor=x86-64;osversion=\"[5.0,6.0)\";selection-filter=\"(x=1)\"");
		// The range [5.0,6.0) becomes >=5.0.0 and not >=6.0.0, and the selection-filter is
		// appended unchanged.
		assertEquals("(|(&(osgi.native.osname~=Linux)(osgi.native.processor~=x86-64)"
				+ "(&(osgi.native.osversion>=5.0.0)(!(osgi.native.osversion>=6.0.0)))(x=1)))", r.getDirectives().get("filter"));
		assertEquals(null, r.getDirectives().get("resolution"));
	}

	@Test
	public void executionEnvironmentNamesAndVersions() throws Exception {
		// J2SE maps to JavaSE, while a name with no numeric version, or with two different
		// versions, is kept whole.
		final String[][] cases = { { "J2SE-1.5", "(&(osgi.ee=JavaSE)(version=1.5))" },
				{ "JavaSE-compact1", "(osgi.ee=JavaSE-compact1)" }, { "CDC-1.0/Foundation-1.0", "(&(osgi.ee=CDC/Foundation)(version=1.0))" },
				{ "CDC-1.0/Foundation-1.1", "(osgi.ee=CDC-1.0/Foundation-1.1)" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], requirement("Bundle-RequiredExecutionEnvironment", c[0]).getDirectives().get("filter"));
		}
	}

	@Test
	public void versionsAreLenientOrStrictAndRangesIgnoreStrictness() throws Exception {
		final Capability codec = capability("codec;version:Version=1.5");
		final Requirement older = requirement("Require-Capability", "codec;version=1.2");
		// By default 1.2 acts as a minimum, so 1.5 matches; with the third argument true, the
		// versions must be equal.
		assertTrue(ManifestClause.match(older, codec));
		assertFalse(ManifestClause.match(older, codec, true, false));
		assertTrue(ManifestClause.match(requirement("Require-Capability", "codec;version=1.5"), codec, true, false));
		assertFalse(ManifestClause.match(requirement("Require-Capability", "codec;version=1.6"), codec));
		// A range matches in the same way whether or not the check is strict.
		assertTrue(ManifestClause.match(requirement("Require-Capability", "codec;version=\"[1.0,2.0)\""), codec, true, false));
		assertFalse(ManifestClause.match(requirement("Require-Capability", "codec;version=\"[2.0,3.0)\""), codec));
		// A required attribute that the capability lacks makes the match fail.
		assertFalse(ManifestClause.match(requirement("Require-Capability", "codec;kind=json"), codec));
	}

	@Test
	public void filterIsSkippedOnRequestAndOnlyResolveTimeCapabilitiesMatch() throws Exception {
		final Capability codec = capability("codec;codec=json");
		final Requirement xml = requirement("Require-Capability", "codec;filter:=\"(codec=xml)\"");
		assertFalse(ManifestClause.match(xml, codec));
		// With the fourth argument true, the filter is not evaluated.
		assertTrue(ManifestClause.match(xml, codec, false, true));
		// A filter with an unbalanced parenthesis gives no match instead of throwing.
		assertFalse(ManifestClause.match(requirement("Require-Capability", "codec;filter:=\"(codec=json\""), codec));
		final Requirement any = requirement("Require-Capability", "codec");
		// A capability marked effective:=resolve matches, but one marked effective:=active does
		// not.
		assertTrue(ManifestClause.match(any, capability("codec;effective:=resolve")));
		assertFalse(ManifestClause.match(any, capability("codec;effective:=active")));
	}

	@Test
	public void malformedHeadersAreRejectedWithTheirLineAndOtherHeadersKeptWhole() throws Exception {
		// Each case is malformed in one place: an unclosed quote, an empty clause, a bare name
		// after a parameter, a clause with only a parameter, an empty name, a bad Long, the
		// unknown type Int, and an unparsable osversion.
		final String[][] bad = { { "Import-Package", "a;version=\"1.0" }, { "Import-Package", "a,,b" },
				{ "Import-Package", "a;version=1;b" }, { "Import-Package", "version=1" }, { "Import-Package", "a;=1" },
				{ "Provide-Capability", "c;n:Long=x" }, { "Provide-Capability", "c;n:Int=1" },
				{ "Bundle-NativeCode", "lib/a.so;osversion=x" } };
		for (String[] b : bad) {
			try {
				ManifestParser.parse(b[0], b[1]);
				fail(b[1]);
			} catch (InvalidManifestException e) {
				// The reported line is the header name, a colon and a space, then the value.
				assertEquals(b[0] + ": " + b[1], e.getLine());
			}
		}
		// A header outside the parsed set is kept as one clause holding the whole value, even with
		// an unbalanced quote.
		assertTrue(ManifestParser.parse("Bundle-Name", "x;y=\"1").getClause("Bundle-Name").hasAttribute("x;y=\"1"));
	}
}
