package unnamed

import com.prinonia.it.model.Link
import java.net.URI
import java.net.URLEncoder

/**
 * Text helpers for the link providers: URL encoding, hosts, unpacking of packed player scripts,
 * and reading HLS master playlists.
 */
object CryptoUtils {

	private const val DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

	/** `eval(function(p,a,c,k,e,d){...}('payload',a,c,'w0|w1|..'.split('|')` */
	private val PACKED = Regex(
		"""eval\(function\(p,a,c,k,e,[dr]\).*?\}\s*\(\s*'((?:[^'\\]|\\.)*)'\s*,\s*(\d+)\s*,\s*(\d+)\s*,\s*'((?:[^'\\]|\\.)*)'\.split\('\|'\)""",
		RegexOption.DOT_MATCHES_ALL
	)
	private val WORD = Regex("""\b\w+\b""")
	private val FILE_URL = Regex("""(?:file\s*:\s*["']|"hls2"\s*:\s*")([^"']+)""")
	private val RESOLUTION = Regex("""RESOLUTION=\d+x(\d+)""")

	/** URL-encodes s as UTF-8 ("A B" gives "A+B"). */
	fun encode(s: String?): String = URLEncoder.encode(s ?: "", "UTF-8")

	/** The host of url, or "" when it has none. */
	fun extractHost(url: String?): String =
		try { URI(url?.trim() ?: "").host ?: "" } catch (_: Exception) { "" }

	/** Scheme and host, e.g. "https://uqloads.xyz/e/1" gives "https://uqloads.xyz". */
	@JvmStatic
	fun getHostUrl(url: String?): String
	{
		val scheme	= try { URI(url?.trim() ?: "").scheme } catch (_: Exception) { null }
		return "${scheme ?: "https"}://${extractHost(url)}"
	}

	/** A name from the host's first label ("uqloads.xyz" gives "Uqloads"), else the fallback. */
	@JvmStatic
	fun getServerName(url: String?, fallback: String): String
	{
		val label	= extractHost(url).removePrefix("www.").substringBefore('.')
		// Only the first character is upper-cased; the rest of the label is kept as written.
		return if (label.isEmpty()) fallback else label.replaceFirstChar { it.uppercaseChar() }
	}

	/**
	 * Unpacks the page's first `eval(function(p,a,c,k,e,d)` script: each word of the payload read
	 * as a base-a number n becomes k[n] when that is not empty. A page without one comes back as
	 * it is.
	 */
	@JvmStatic
	fun decode(page: String?): String
	{
		if (page == null)
			return ""
		val match	= PACKED.find(page) ?: return page
		val payload	= unescape(match.groupValues[1])
		// Clamped to 2..62, the length of DIGITS, so parseBase never reads past them. With a=36,
		// "z" reads as 35.
		val radix	= match.groupValues[2].toInt().coerceIn(2, 62)
		val words	= unescape(match.groupValues[4]).split("|")
		return WORD.replace(payload) { token ->
			val n	= parseBase(token.value, radix)
			// Tokens that are not base-radix numbers (n = -1), fall outside k, or map to an empty
			// entry are kept unchanged.
			if (n in words.indices && words[n].isNotEmpty()) words[n] else token.value
		}
	}

	/** The first URL after `file:"`, `file:'` or `"hls2":"`, or null. */
	fun extractFileUrl(text: String?): String?
	{
		if (text == null)
			return null
		return FILE_URL.find(text)?.groupValues?.get(1)?.replace("\\/", "/")
	}

	/**
	 * One Link per `#EXT-X-STREAM-INF` variant: quality from the RESOLUTION height ("1280x720"
	 * gives "720p", "" without one), url the next non-comment line resolved against masterUrl.
	 */
	fun parseHlsPlaylist(content: String?, masterUrl: String): List<Link>
	{
		val links	= ArrayList<Link>()
		val lines	= content?.lines()?.map { it.trim() } ?: return links
		// A masterUrl that URI cannot parse throws here instead of giving an empty list.
		val base	= URI(masterUrl)
		for (i in lines.indices)
		{
			if (!lines[i].startsWith("#EXT-X-STREAM-INF"))
				continue
			// Blank and # lines after the tag are skipped. A tag with no URI line after it adds no
			// Link.
			val uri	= lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: continue
			val height	= RESOLUTION.find(lines[i])?.groupValues?.get(1)
			val link	= Link()
			link.quality = if (height != null) "${height}p" else ""
			link.url = base.resolve(uri).toString()
			links.add(link)
		}
		return links
	}

	/** Reads s as a base-radix number with digits 0-9a-zA-Z; -1 when it is not one. */
	private fun parseBase(s: String, radix: Int): Int
	{
		var n	= 0L
		for (ch in s)
		{
			val d	= DIGITS.indexOf(ch)
			if (d < 0 || d >= radix)
				return -1
			n = n * radix + d
			// Checked after every digit, so n stays at most Int.MAX_VALUE before the next multiply
			// and the Long never overflows. Example: base 36 "1z" is 1*36+35 = 71.
			if (n > Int.MAX_VALUE)
				return -1
		}
		return n.toInt()
	}

	private fun unescape(s: String): String = s.replace("\\'", "'").replace("\\\\", "\\")
}
