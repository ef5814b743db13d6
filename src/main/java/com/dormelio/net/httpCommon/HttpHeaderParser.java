package com.dormelio.net.httpCommon;

import com.dormelio.net.NetDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * This class parses various HTTP headers.
 */
public class HttpHeaderParser
{
  // private constants *********************************************************

  private static final String AUTH_DELIMS = " \t,=\"\\";

  /**
   * Parser states shared by both methods. parseArgList uses only ST_PARAM_NAME, ST_EQUALS,
   * ST_PARAM_VALUE and ST_NEXT_PARAM. The values are only compared and printed in debug output.
   */
  private static final byte ST_SCHEME = 1;
  private static final byte ST_PARAM_NAME = 2;
  private static final byte ST_EQUALS = 3;
  private static final byte ST_PARAM_VALUE = 4;
  private static final byte ST_NEXT_PARAM = 5;
  private static final byte ST_AMBIG_NAME = 6;
  private static final byte ST_AMBIG_SEP = 7;
  private static final byte ST_COMMA = 8;

  // private class variables ***************************************************

  private static I18n i18n = new I18n(HttpHeaderParser.class);

  // public static methods  ****************************************************

  /**
   * Parse a 'Proxy-Authenticate' header and pass each scheme found in it,
   * together with its arguments, to the handler.
   *
   * @param resp   The HTTP response whose header(s) need parsing.
   * @param handler The handler for recognized schemes found in the input.
   * @exception IOException Thrown if any errors occur processing the response.
   */
  public static void parseAuth(NetHttpResponse resp,
                               AuthenticateHandler handler)
         throws IOException
  {
    String                  auth;       // The authenticate header
    StringTokenizer         parser;     // Used to parse the header
    byte                    state;      // State of the parser
    boolean                 isDelimiter; // True if the token is a delim.
    IOException             ex;         // Thrown when auth header cannot be parsed
    String                  scheme;     // The scheme just parsed
    String                  argName;    // Name of parameter being constructed
    String                  argValue;   // Value of parameter being constructed
    String                  ambiguous;  // Possible scheme name or param name
    HashMap                 args;       // Holds authentication inputs
    boolean                 escaped;    // Last token was '\'
    boolean                 quoted;     // Inside double-quoted token

    // find and retrieve the authentication header
    auth = resp.getHeader("Proxy-Authenticate");

    // A response with no Proxy-Authenticate header is a parse failure, not an empty list of
    // schemes.
    if (auth == null)
    {
      throw new IOException(i18n.getString(
              StringsProperties.PROXYAUTHENTICATEPARSER_NOAUTHHEADER,
              new Object[]{resp.toString()}));
    }

    if (NetDebug.HTTP_AUTH_PARSE.show())
    {
      Debug.message(HttpHeaderParser.class, "parseAuth",
              "parsing '" + auth + "'");
    }

    // With returnDelims true, each delimiter character arrives as its own one-character token, and
    // every other token is a non-empty run with no delimiter in it. Example: 'Basic realm="a b"'
    // yields Basic, space, realm, =, quote, a, space, b, quote.
    parser = new StringTokenizer(auth, AUTH_DELIMS, true);
    state = ST_SCHEME;
    isDelimiter = false;
    // One exception object serves every syntax error, so its stack trace always points here rather
    // than at the token at fault.
    ex = new IOException("Authorization parse error");
    scheme = null;
    argName = null;
    argValue = null;
    ambiguous = null;
    args = null;
    escaped = false;
    quoted = false;

    while (parser.hasMoreTokens())
    {
      String token = parser.nextToken();

      if (NetDebug.HTTP_AUTH_PARSE.show())
      {
        Debug.message(HttpHeaderParser.class, "parseAuth",
                "token='" + token + "', state=" + state);
      }

      // A delimiter token is one character of AUTH_DELIMS, and other tokens contain none, so they
      // can never be a substring of it.
      isDelimiter = (AUTH_DELIMS.indexOf(token) >= 0);

      switch (state)
      {
        /* Two possible states:
         *   scheme name, or delimiter.
         * Valid tokens:
         *   non-delim - scheme name, ->next state
         *   space, tab - ignored
         */
        case ST_SCHEME:
          if (isDelimiter)
          {
            if (! token.equals(" ") && ! token.equals("\t"))
            {
              throw ex;
            }
            // skip whitespace before the scheme name.
            break;
          }

          // Scheme names are lower-cased; parameter values never are.
          scheme = token.toLowerCase();
          // A new map is made for each scheme, so a map already passed to the handler is never
          // refilled with the next scheme's parameters.
          args = new HashMap();
          state = ST_PARAM_NAME;
          break;

        /* Two possible states:
         *   param name, delimiter in scheme
         * Valid tokens:
         *   non-delim - param name, ->next state
         *   comma - end of a scheme without parameters
         *   space, tab - ignored
         */
        case ST_PARAM_NAME:
          if (isDelimiter)
          {
            // A comma right after the scheme name ends a scheme with no parameters, and the
            // handler gets an empty map.
            if (token.equals(","))
            {
              // Call the scheme handler. Exit if handler returns false.
              if (!handler.scheme(scheme, args)) return;
              state = ST_SCHEME;
              break;
            }
            if (token.equals(" ") || token.equals("\t"))
            {
              // ignored here - stay in same state.
              break;
            }
            throw ex; //invalid input
          }

          // just a parameter name
          argName = token;
          state = ST_EQUALS;
          break;

        /* Two possible states:
         *   equals sign, no sign (scheme with single parameter)
         * Valid tokens:
         *   equal sign - begin constructing the value
         *   comma - end of single-param scheme
         *   encountering end of string handled in loop and function exit
         */
        case ST_EQUALS:
          // Whitespace between a name and '=' is not allowed: 'realm = x' is rejected.
          if (token.equals("="))
          {
            argValue = "";
            state = ST_PARAM_VALUE;
            break;
          }
          // Example: 'Negotiate abc, Basic' stores abc under the empty key, then goes on to Basic.
          if (token.equals(","))
          {
            // single-parameter scheme special case - no equals-sign.
            args.put("", argName);

            // Call the scheme handler. Exit if handler returns false.
            if (!handler.scheme(scheme, args)) return;
            state = ST_SCHEME;
            break;
          }
          // else if anything other than the two above are seen, then this
          // must have been a multi-parameter scheme, where an equals-sign
          // was missing.
          throw ex; //invalid input

        /* Parses the value of a parameter:
         *   escaped - the token is appended as-is
         *   quoted  - '"' ends the value (->ST_NEXT_PARAM), '\' escapes the
         *             next token, anything else is appended
         *   unquoted:
         *     "      starts a quoted value
         *     =      single-parameter scheme ending in '==', ->ST_COMMA
         *     ,      single-parameter scheme ending in '=', ->ST_SCHEME
         *     other delimiters are invalid
         *     else   the whole value, ->ST_NEXT_PARAM
         */
        case ST_PARAM_VALUE:

          // This is tested before quoted, so the token after a backslash is taken literally even
          // when it is a quote or a backslash.
          if (escaped)
          {
            // character following a backslash
            argValue += token;
            escaped = false;
          }
          else if (quoted)
          {
            if (token.equals("\""))
            {
              quoted = false;
              // The closing quote ends the value. A following comma, or the end of input, stores
              // it.
              state = ST_NEXT_PARAM;
            }
            else if (token.equals("\\"))
            {
              // a backslash starts an escaped character - the next token
              // will be appended without a test.
              escaped = true;
            }
            else
            {
              // just append the non-quote to quoted argument - none of the
              // other token matter.
              argValue += token;
            }
            break;
          }
          // not escaped, not quoted
          else if (token.equals("\""))
          {
            // double-quote starts a quoted value
            quoted = true;
          }
          else if (token.equals("="))
          {
            // 'Negotiate abc==' tokenizes as abc, =, =. On the second '=' the name becomes the
            // value 'abc==' under the empty key. Only a scheme's first parameter qualifies, since
            // args must still be empty.
            if (args.isEmpty())
            {
              // single-parameter scheme whose value ends in '=='.
              args.put("", argName+"==");

              // Call the scheme handler. Exit if handler returns false.
              if (!handler.scheme(scheme, args)) return;
              // The value is complete; only a comma may follow.
              state = ST_COMMA;
              break;
            }
            throw ex; //invalid input
          }
          else if (token.equals(","))
          {
            // Example: 'Negotiate abc=, Basic' stores 'abc=' under the empty key and starts the
            // next scheme.
            if (args.isEmpty())
            {
              // single-parameter scheme whose value ends in '='.
              args.put("", argName+"=");

              // Call the scheme handler. Exit if handler returns false.
              if (!handler.scheme(scheme, args)) return;
              state = ST_SCHEME;
              break;
            }
            throw ex; //invalid input
          }
          else if (isDelimiter)
          {
            // space, tab or backslash can't start an unquoted value.
            throw ex; //invalid input
          }
          else
          {
            // unquoted value - a single token.
            argValue = token;
            // The value is one token, so an unquoted value cannot hold spaces, quotes or
            // backslashes.
            state = ST_NEXT_PARAM;
          }
          break;

        /* Two possible states:
         *   another parameter, or possible scheme
         * Valid tokens:
         *   comma - expecting a new parameter, ->ST_AMBIG_NAME
         *   encountering end of string okay, valid exit
         */
        case ST_NEXT_PARAM:
          // place last parameter in table. The only valid token here is a
          // comma.
          args.put(argName.toLowerCase(), argValue);
          argName = null;
          argValue = null;

          // The value was stored under its lower-cased name before this test, and a repeated name
          // overwrites it. Whitespace after a value is rejected: 'a=b ,c=d' fails.
          if (token.equals(","))
          {
            // After the comma the next word may be a parameter or a new scheme name; the token
            // after it decides.
            state = ST_AMBIG_NAME;
          }
          else
          {
            throw ex; //invalid input
          }
          break;

        /* Two possible states:
         *   another parameter, another scheme
         * Valid tokens:
         *   space, tab - ignored
         *   non-delim - parameter name or scheme name, ->ST_AMBIG_SEP
         */
        case ST_AMBIG_NAME:

          if (isDelimiter)
          {
            if (token.equals(" ") || token.equals("\t"))
            {
              // ignored here - stay in same state.
              break;
            }
            throw ex; //invalid input
          }

          // either a parameter name or another scheme name - have to
          // be sure by looking one more token.
          ambiguous = token;
          state = ST_AMBIG_SEP;
          break;

        /* Three possible states:
         *   parameter name, new scheme with parameters, new scheme without
         * Valid tokens:
         *   equals-sign - it was a parameter name, start parsing its value
         *   space, tab - it was a new scheme name, its parameters follow
         *   comma - it was a new scheme without parameters
         */
        case ST_AMBIG_SEP:
          // 'realm=x, qop=auth': qop followed by '=' continues the current scheme.
          if (token.equals("="))
          {
            // must have been a parameter name, move on to value parsing state
            argName = ambiguous;
            argValue = "";
            ambiguous = null;
            state = ST_PARAM_VALUE;
            break;
          }

          // 'realm=x, Digest nonce=y': the space after Digest finishes the current scheme and
          // starts Digest.
          if (token.equals(" ") || token.equals("\t"))
          {
            // call the scheme handler. exit if handler returns false.
            if (!handler.scheme(scheme, args)) return;

            // start building the next scheme's argument map.
            scheme = ambiguous.toLowerCase();
            ambiguous = null;

            // reset args map
            args = new HashMap();
            state = ST_PARAM_NAME;
            break;
          }
          else if (token.equals(","))
          {
            // call the scheme handler. exit if handler returns false.
            if (!handler.scheme(scheme, args)) return;

            // the name was a new scheme without parameters.
            scheme = ambiguous.toLowerCase();
            // For 'realm=x, Ntlm, Basic' the handler gets the finished scheme, then Ntlm at once
            // with an empty map.
            ambiguous = null;

            // reset args map
            args = new HashMap();

            // Call the scheme handler. Exit if handler returns false.
            if (!handler.scheme(scheme, args)) return;
            state = ST_SCHEME;
            break;
          }

          // if anything other than the above is seen, the input is invalid.
          throw ex; //invalid input

        case ST_COMMA:
          /*
           * Only valid token is a comma, which starts the next scheme.
           */
          if (token.equals(","))
          {
            state = ST_SCHEME;
          }
          else
          {
            throw ex; //invalid input
          }
          break;

      } //end of state-machine implementation (switch statement)
    } //end of tokenizer loop

    /* The final auth-scheme may have its end-of-string following each of
     * several states, so it is handled separately from the main loop.
     * Any state not listed below is an error.
     */

    switch (state)
    {
      // Input ended right after '=': a first parameter such as 'Negotiate abc=' stores 'abc='.
      // Otherwise a value is missing.
      case ST_PARAM_VALUE:
        // single-parameter scheme whose value ends in '='.
        if (args.isEmpty())
        {
          args.put("", argName + "=");
          break;
        }
        throw ex;

      // The last value has no comma after it, so it is stored here.
      case ST_NEXT_PARAM:
        args.put(argName.toLowerCase(), argValue);
        break;

      // 'Negotiate abc' at end of input: abc becomes the value under the empty key.
      case ST_EQUALS:
        // this is the case where the single-argument scheme is specified
        // without an equals-sign ('=').
        args.put("", argName);
        break;

      // The handler already had this scheme when its second '=' was read.
      case ST_COMMA:
        return;

      // A scheme name with nothing after it: the handler gets an empty map.
      case ST_PARAM_NAME:
        break;

      // anything else is an error
      default:
        // This includes ST_SCHEME, so an empty header, all whitespace or a trailing comma is an
        // error. With 'Basic,' the handler has already seen Basic before this throws.
        throw ex;
    }

    // Delivers the final scheme; nothing follows, so its return value is not used.
    handler.scheme(scheme, args);
  } //end of auth-parser method

  /**
   * This method parses out a list of arguments and their values found in an
   * HTTP header for a particular item. The format for supported arguments is as
   * follows:<br>Spaces before argument names are ignored.<br>Values can be
   * quoted or unquoted. In the latter case, a value is a single token.
   * Escaping with backslash is supported in quoted strings.<br>Escaping outside
   * of quoted strings is not allowed.<br>Argument names are lower-cased.
   * <p>
   * In case of a duplicate argument, the last is returned.
   *
   * @param  value                    the value text for an HTTP header line
   * @return                          a map containing the arguments and their
   *                                  values
   * @exception  IOException          if the value cannot be parsed
   */
  public static HashMap parseArgList(String value)
         throws IOException
  {
    StringTokenizer         parser;
    HashMap                 args;
    byte                    state;
    boolean                 isDelimiter;
    String                  argName;
    String                  argValue;
    boolean                 escaped;
    boolean                 quoted;
    IOException             ex;

    // initialize state
    parser = new StringTokenizer(value, AUTH_DELIMS, true);
    args = new HashMap();
    // Parsing starts at a parameter name, since unlike parseAuth there is no scheme name.
    state = ST_PARAM_NAME;
    isDelimiter = false;
    argName = null;
    argValue = null;
    escaped = false;
    quoted = false;
    ex = new IOException("Header parse error");

    while (parser.hasMoreTokens())
    {
      String token = parser.nextToken();

      isDelimiter = (AUTH_DELIMS.indexOf(token) >= 0);

      switch (state)
      {
        /* Two possible states:
         *   param name, delimiter
         * Valid tokens:
         *   non-delim - param name, ->next state
         *   space,tab - ignored
         */
        case ST_PARAM_NAME:
          if (isDelimiter)
          {
            if (token.equals(" ") || token.equals("\t"))
            {
              // ignored here - stay in same state.
              break;
            }
            throw ex; //invalid input
          }

          // just a parameter name
          argName = token.toLowerCase();
          state = ST_EQUALS;
          break;

        /* Valid tokens:
         *   equal sign - begin constructing the value
         */
        case ST_EQUALS:
          // '=' must follow the name directly: 'a =b', and a name with no value, are rejected.
          if (token.equals("="))
          {
            argValue = "";
            state = ST_PARAM_VALUE;
            break;
          }

          // anything else means the equals-sign was missing.
          throw ex; //invalid input

        /* Parses the value of a parameter:
         *   escaped - the token is appended as-is
         *   quoted  - '"' ends the value (->ST_NEXT_PARAM), '\' escapes the
         *             next token, anything else is appended
         *   unquoted:
         *     "      starts a quoted value
         *     other delimiters are invalid
         *     else   the whole value, ->ST_NEXT_PARAM
         */
        case ST_PARAM_VALUE:

          // Same value rules as parseAuth, without the trailing '=' cases. 'a=,b=1' is rejected;
          // an empty value must be written as a="".
          if (escaped)
          {
            // character following a backslash
            argValue += token;
            escaped = false;
          }
          else if (quoted)
          {
            if (token.equals("\""))
            {
              quoted = false;
              state = ST_NEXT_PARAM;
            }
            else if (token.equals("\\"))
            {
              // a backslash starts an escaped character - the next token
              // will be appended without a test.
              escaped = true;
            }
            else
            {
              // just append the non-quote to quoted argument - none of the
              // other token matter.
              argValue += token;
            }
            break;
          }
          // not escaped, not quoted
          else if (token.equals("\""))
          {
            // double-quote starts a quoted value
            quoted = true;
          }
          else if (isDelimiter)
          {
            // an unquoted value can't start with a delimiter.
            throw ex; //invalid input
          }
          else
          {
            // unquoted value - a single token.
            argValue = token;
            state = ST_NEXT_PARAM;
          }
          break;

        /* Valid tokens:
         *   comma - expecting a new parameter, ->ST_PARAM_NAME
         *   Any other token is invalid.
         */
        case ST_NEXT_PARAM:
          // place last parameter in table. The only valid token here is a
          // comma.
          args.put(argName, argValue);
          argName = null;
          argValue = null;

          // Whitespace after a value is rejected. A repeated name overwrites the earlier one.
          if (token.equals(","))
          {
            state = ST_PARAM_NAME;
          }
          else
          {
            throw ex; //invalid input
          }
          break;
      } //end of state-machine implementation (switch statement)
    } //end of tokenizer loop

    // the input must end right after a complete value; its parameter is
    // still to be stored.
    if (state != ST_NEXT_PARAM)
    {
      // Empty or all-whitespace input, a trailing comma or an unterminated quote all end up here.
      throw ex;
    }

    args.put(argName, argValue);
    return args;
  } //end of parseArgList method

  // private constructors ******************************************************

  private HttpHeaderParser()
  {
  }
}
