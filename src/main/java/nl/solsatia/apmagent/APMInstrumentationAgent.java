/*
 * Sets up a Java agent by reading settings first from environment variables and then from
 * key=value arguments, which override them, and logs the result. It then builds one shared
 * HttpClientBuilder and gives the manager settings to the command thread. It tries a login and,
 * only if that succeeds, an agent-init request. After that it starts the command, socket log and
 * admin port threads in that order. All state is static, and getHttpClient relies on startup
 * having set httpBuilder; timeouts may be changed later through setOptions and are read each time
 * a RequestConfig is built.
 */
package nl.solsatia.apmagent;

import java.lang.instrument.Instrumentation;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import nl.solsatia.apmagent.adminport.PrivateAdminPortThread;
import nl.solsatia.apmagent.command.PrivateCommandThread;
import nl.solsatia.apmagent.logtool.LogTool;
import nl.solsatia.apmagent.shared.Level;
import nl.solsatia.apmagent.shared.Logger;
import nl.solsatia.apmagent.shared.SharedFunctions;
import nl.solsatia.apmagent.socketlog.PrivateSocketLogThread;
import nl.solsatia.org.apache.http.client.HttpClient;
import nl.solsatia.org.apache.http.client.config.RequestConfig;
import nl.solsatia.org.apache.http.impl.client.HttpClientBuilder;

/**
 * Holds only static state and static methods, so every entry point and caller shares the same
 * configuration and thread references.
 */
public final class APMInstrumentationAgent
{

    private static final Logger logger = new Logger(APMInstrumentationAgent.class.getSimpleName());

    /**
     * Defaults used when neither an environment variable nor an argument supplies a value.
     */
    private static String agentHost = "127.0.0.1";
    private static long socketPort = 31337;
    private static String mendixHost = "127.0.0.1";
    private static long adminPort = 8090;
    private static PrivateSocketLogThread privateSocketLogThread;
    private static PrivateAdminPortThread privateAdminPortThread;
    private static PrivateCommandThread privateCommandThread;
    private static HttpClientBuilder httpBuilder;
    /**
     * Read on every getRequestConfig or getRequestConfigLong call, so setOptions affects configs
     * built after it runs.
     */
    private static int connectTimeout = 10000;
    private static int socketTimeout = 15000;
    private static int connectionRequestTimeout = 5000;
    /**
     * Null means no password was supplied; only whether it is set is ever logged.
     */
    private static String m2ee_AdminPassword = null;
    /**
     * Passed to the command thread and also used to derive the builder's extra timeout value as
     * commandPeriod + 1000, e.g. the default 1000 gives 2000.
     */
    private static int commandPeriod = 1000;
    private static boolean acceptSelfSignedCertificate = false;
    private static boolean noHostnameVerifier = false;
    private static String companyName;
    private static String appName;
    private static String environment;

    private static String managerURL;
    private static String managerUser;
    private static String managerPassword;
    private static boolean managerCompress = false;

    /**
     * Arguments are used as given, one key=value per element, unlike the agent entry points, which
     * split a single string.
     */
    public static void main(String[] args)
    {
        logger.info("Starting agent in main");
        startup(args);
        logger.info("Started agent in main");
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void agentmain(String args, Instrumentation inst)
    {
        logger.info("Starting agent in agentmain");
        // A null argument string skips the argument loop, so only environment variables and
        // defaults apply.
        startup(args != null ? args.split(";") : null);
        logger.info("Started agent in agentmain");
    }

    public static void premain(String args, Instrumentation inst)
    {
        logger.info("Starting agent in premain");
        // Arguments arrive as one string such as "company=x;app=y" and are split on ';' into
        // separate key=value pairs.
        startup(args != null ? args.split(";") : null);
        logger.info("Started agent in premain");
    }

    /**
     * Settings are applied in order of precedence: defaults first, then environment variables,
     * then arguments, so an argument always wins over the matching variable.
     */
    private static void startup(String[] args)
    {
        try
        {
            // A SecurityException from any getenv call ends the whole block, so later variables
            // are not read, and the argument loop still runs afterward.
            String env_m2ee_AdminPassword = System.getenv("M2EE_ADMIN_PASS");
            if (env_m2ee_AdminPassword != null)
            {
                m2ee_AdminPassword = env_m2ee_AdminPassword;
            }

            String env_companyName = System.getenv("APMAGENT_COMPANY");
            if (env_companyName != null)
            {
                companyName = env_companyName;
            }

            String env_appName = System.getenv("APMAGENT_APP");
            if (env_appName != null)
            {
                appName = env_appName;
            }

            String env_environment = System.getenv("APMAGENT_ENVIRONMENT");
            if (env_environment != null)
            {
                environment = env_environment;
            }

            String env_url = System.getenv("APMAGENT_MANAGERURL");
            if (env_url != null)
            {
                managerURL = env_url;
            }

            String env_user = System.getenv("APMAGENT_MANAGERUSER");
            if (env_user != null)
            {
                managerUser = env_user;
            }

            String env_password = System.getenv("APMAGENT_MANAGERPASSWORD");
            if (env_password != null)
            {
                managerPassword = env_password;
            }

            String env_agentHost = System.getenv("APMAGENT_AGENTHOST");
            if (env_agentHost != null)
            {
                agentHost = env_agentHost;
            }

            String env_socketPort = System.getenv("APMAGENT_AGENTLOGPORT");
            if (env_socketPort != null)
            {
                // A non-numeric value makes parseLong throw NumberFormatException, which is not
                // caught here because only SecurityException is handled.
                socketPort = Long.parseLong(env_socketPort);
            }

            String env_mendixHost = System.getenv("APMAGENT_MENDIXHOST");
            if (env_mendixHost != null)
            {
                mendixHost = env_mendixHost;
            }

            String env_adminPort = System.getenv("APMAGENT_MENDIXADMINPORT");
            if (env_adminPort != null)
            {
                adminPort = Long.parseLong(env_adminPort);
            }

            String env_commandPeriod = System.getenv("APMAGENT_COMMANDPERIOD");
            if (env_commandPeriod != null)
            {
                commandPeriod = Integer.parseInt(env_commandPeriod);
            }

            String env_sysoutLevel = System.getenv("APMAGENT_SYSOUTLEVEL");
            if (env_sysoutLevel != null)
            {
                Logger.setSysoutLevel(Level.valueOf(env_sysoutLevel));
            }

            String env_startupLevel = System.getenv("APMAGENT_STARTUPLEVEL");
            if (env_startupLevel != null)
            {
                // Sets both levels to the same value, so the default and the fallback start out
                // equal.
                LogTool.getLogOptions().defaultLevel = Level.valueOf(env_startupLevel);
                LogTool.getLogOptions().fallBackLevel = Level.valueOf(env_startupLevel);
            }

            String env_acceptSelfSignedCertificate = System.getenv("APMAGENT_ACCEPTSELFSIGNEDCERTIFICATE");
            if (env_acceptSelfSignedCertificate != null)
            {
                // parseBoolean yields true only for "true" in any case; any other text, such as
                // "yes", gives false.
                acceptSelfSignedCertificate = Boolean.parseBoolean(env_acceptSelfSignedCertificate);
            }

            String env_noHostnameVerifier = System.getenv("APMAGENT_NOHOSTNAMEVERIFIER");
            if (env_noHostnameVerifier != null)
            {
                noHostnameVerifier = Boolean.parseBoolean(env_noHostnameVerifier);
            }

            String env_managerCompress = System.getenv("APMAGENT_MANAGERCOMPRESS");
            if (env_managerCompress != null)
            {
                managerCompress = Boolean.parseBoolean(env_managerCompress);
            }

        } catch (SecurityException e)
        {
            logger.error("Cannot get environment variable " + e.getMessage(), e);
        }

        if (args != null)
        {
            // Each pair is checked against every key, so a repeated key keeps its last value, and
            // unknown keys are ignored.
            for (String arg : args)
            {
                // Split at the first '=' with a value after it, so a value may hold '=' and an empty one is ignored
                String[] keyValuePair = arg.split("=(?=.)", 2);

                // Keys match without regard to case and need a value. "app=a=b" splits into
                // ["app", "a=b"], while "app=" stays a single element, so its length of 1 skips
                // every branch.
                if (keyValuePair[0].equalsIgnoreCase("company") && keyValuePair.length > 1)
                {
                    companyName = keyValuePair[1];
                }

                if (keyValuePair[0].equalsIgnoreCase("app") && keyValuePair.length > 1)
                {
                    appName = keyValuePair[1];
                }

                if (keyValuePair[0].equalsIgnoreCase("environment") && keyValuePair.length > 1)
                {
                    environment = keyValuePair[1];
                }

                if (keyValuePair[0].equalsIgnoreCase("managerurl") && keyValuePair.length > 1)
                {
                    managerURL = keyValuePair[1];
                }

                if (keyValuePair[0].equalsIgnoreCase("manageruser") && keyValuePair.length > 1)
                {
                    managerUser = keyValuePair[1];
                }

                if (keyValuePair[0].equalsIgnoreCase("managerpassword") && keyValuePair.length > 1)
                {
                    managerPassword = keyValuePair[1];
                }

                if (keyValuePair[0].equalsIgnoreCase("agenthost") && keyValuePair.length > 1)
                {
                    agentHost = keyValuePair[1];
                }

                if (keyValuePair[0].equalsIgnoreCase("agentlogport") && keyValuePair.length > 1)
                {
                    // As with the environment variable, a malformed number throws here and ends
                    // startup before any thread is created.
                    socketPort = Long.parseLong(keyValuePair[1]);
                }

                if (keyValuePair[0].equalsIgnoreCase("mendixhost") && keyValuePair.length > 1)
                {
                    mendixHost = keyValuePair[1];
                }

                if (keyValuePair[0].equalsIgnoreCase("mendixadminport") && keyValuePair.length > 1)
                {
                    adminPort = Long.parseLong(keyValuePair[1]);
                }

                if (keyValuePair[0].equalsIgnoreCase("m2eeadminpass") && keyValuePair.length > 1)
                {
                    m2ee_AdminPassword = keyValuePair[1];
                }

                if (keyValuePair[0].equalsIgnoreCase("commandperiod") && keyValuePair.length > 1)
                {
                    commandPeriod = Integer.parseInt(keyValuePair[1]);
                }

                if (keyValuePair[0].equalsIgnoreCase("sysoutlevel") && keyValuePair.length > 1)
                {
                    Logger.setSysoutLevel(Level.valueOf(keyValuePair[1]));
                }

                if (keyValuePair[0].equalsIgnoreCase("startuplevel") && keyValuePair.length > 1)
                {
                    LogTool.getLogOptions().defaultLevel = Level.valueOf(keyValuePair[1]);
                    LogTool.getLogOptions().fallBackLevel = Level.valueOf(keyValuePair[1]);
                }

                if (keyValuePair[0].equalsIgnoreCase("acceptselfsignedcertificate") && keyValuePair.length > 1)
                {
                    acceptSelfSignedCertificate = Boolean.parseBoolean(keyValuePair[1]);
                }

                if (keyValuePair[0].equalsIgnoreCase("nohostnameverifier") && keyValuePair.length > 1)
                {
                    noHostnameVerifier = Boolean.parseBoolean(keyValuePair[1]);
                }

                if (keyValuePair[0].equalsIgnoreCase("managercompress") && keyValuePair.length > 1)
                {
                    managerCompress = Boolean.parseBoolean(keyValuePair[1]);
                }
            }
        }

        // Passwords are reported only as set or not set; the other settings are logged as they
        // stand, including null for anything never supplied.
        logger.info("Company = " + companyName);
        logger.info("App = " + appName);
        logger.info("Environment = " + environment);
        logger.info("Manager URL = " + managerURL);
        logger.info("Manager user = " + managerUser);
        logger.info("Manager password is " + (managerPassword != null ? "set" : "not set"));
        logger.info("Agent host = " + agentHost);
        logger.info("Agent log port = " + socketPort);
        logger.info("Mendix host = " + mendixHost);
        logger.info("Mendix admin port = " + adminPort);
        logger.info("M2EE password is " + (m2ee_AdminPassword != null ? "set" : "not set"));
        logger.info("Command period = " + commandPeriod);
        logger.info("Accept self-signed certificate = " + acceptSelfSignedCertificate);
        logger.info("No hostname verifier = " + noHostnameVerifier);
        logger.info("Manager compress = " + managerCompress);

        try
        {
            // If this fails, the error is logged and startup continues with httpBuilder left
            // unset.
            httpBuilder = SharedFunctions.getHttpClientBuilder(acceptSelfSignedCertificate, noHostnameVerifier, commandPeriod + 1000);
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e)
        {
            logger.error("Cannot create http builder " + e.getMessage(), e);
        }

        logger.info("Starting command listener");
        // The thread object is created first, and then the static init gives the command logic its
        // manager, identity and compression settings before login.
        privateCommandThread = new PrivateCommandThread();
        PrivateCommandThread.init(commandPeriod, managerURL, managerUser, managerPassword, companyName, appName, environment, managerCompress);
        // Each call builds a fresh client from the shared builder with the current default
        // timeouts. The agent-init request is sent only after a successful login, but the command
        // thread starts either way.
        boolean loginResult = PrivateCommandThread.login(getHttpClient(APMInstrumentationAgent.getRequestConfig()));
        if (loginResult)
        {
            PrivateCommandThread.agentInitRequest(getHttpClient(APMInstrumentationAgent.getRequestConfig()));
        }
        // The uncaught exception handler is installed before start so failures on this thread are
        // logged through this class's logger.
        Thread commandThread = new Thread(privateCommandThread, "APMAgent.PrivateCommandThread");
        SharedFunctions.setUncaughtExceptionHandler(commandThread, logger);
        commandThread.start();

        logger.info("Starting socket listener");
        // The socket log thread is started before the admin port thread, which is handed the same
        // agentHost and socketPort values.
        privateSocketLogThread = new PrivateSocketLogThread(socketPort);
        Thread socketThread = new Thread(privateSocketLogThread, "APMAgent.PrivateSocketLogThread");
        SharedFunctions.setUncaughtExceptionHandler(socketThread, logger);
        socketThread.start();

        logger.info("Starting admin port thread");
        privateAdminPortThread = new PrivateAdminPortThread(agentHost, socketPort, mendixHost, adminPort, m2ee_AdminPassword);
        Thread adminThread = new Thread(privateAdminPortThread, "APMAgent.PrivateAdminPortThread");
        SharedFunctions.setUncaughtExceptionHandler(adminThread, logger);
        adminThread.start();
    }

    /**
     * Stops only the socket log thread and only if startup created it; the command and admin port
     * threads are left running.
     */
    public static void stop()
    {
        if (privateSocketLogThread != null)
        {
            privateSocketLogThread.stop();
        }
    }

    /**
     * Sets the default request config on the single shared builder before building, so the builder
     * keeps that config for later builds, and all callers use the same builder.
     */
    public static HttpClient getHttpClient(RequestConfig requestConfig)
    {
        return httpBuilder.setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * Builds a config from the current timeout fields, so any change made through setOptions shows
     * up here.
     */
    public static RequestConfig getRequestConfig()
    {
        return SharedFunctions.getDefaultRequestConfig(connectTimeout, socketTimeout, connectionRequestTimeout);
    }

    /**
     * Only the connect and socket timeouts are scaled. With the defaults, a multiplier of 3 gives
     * 30000 and 45000, while the connection request timeout stays at 5000. The product is int
     * arithmetic.
     */
    public static RequestConfig getRequestConfigLong(int multiplier)
    {
        return SharedFunctions.getDefaultRequestConfig(multiplier * connectTimeout, multiplier * socketTimeout, connectionRequestTimeout);
    }

    /**
     * Changes only the connect and socket timeouts; the connection request timeout keeps its
     * value, and configs already built are not affected.
     */
    public static void setOptions(int connectTimeout, int socketTimeout)
    {
        APMInstrumentationAgent.connectTimeout = connectTimeout;
        APMInstrumentationAgent.socketTimeout = socketTimeout;
    }

}
