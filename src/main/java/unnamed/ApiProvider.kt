package unnamed

/**
 * The two shared Api instances, built on HttpClient's client so they share its settings.
 */
object ApiProvider {

	private const val USER_AGENT	=
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

	/** Sends a desktop browser User-Agent unless the request sets one. */
	private val withAgent : Api by lazy {
		// newBuilder keeps the shared client's interceptors and pool, so the stub.server redirect
		// still applies here.
		Api(HttpClient.client().newBuilder()
			.addInterceptor { chain ->
				val request	= chain.request()
				// A User-Agent set by the caller is left as is.
				if (request.header("User-Agent") != null)
					chain.proceed(request)
				else
					chain.proceed(request.newBuilder().header("User-Agent", USER_AGENT).build())
			}
			.build())
	}

	/**
	 * Built on first use; no extra interceptor, so requests go out with OkHttp's default
	 * User-Agent.
	 */
	private val noAgent : Api by lazy { Api(HttpClient.client().newBuilder().build()) }

	fun getInstance(): Api = withAgent

	fun getInstanceNoAgent(): Api = noAgent
}
