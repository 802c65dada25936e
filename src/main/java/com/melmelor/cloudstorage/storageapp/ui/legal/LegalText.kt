/*
 * Supplies the legal text as data: two private lists of LegalSection, one for each LegalDoc, plus
 * constants for the shared update date and contact address. Outside this file the lists are
 * reachable only through the sections() extension on LegalDoc. Each section body is a list of
 * paragraph strings. A bullet is just a leading "•" character inside a string, not a separate
 * field, so the renderer shows every entry as an ordinary line of text. Both lists end with a
 * contact section that builds its text from CONTACT_EMAIL, so changing that one constant updates
 * both documents.
 */
package com.melmelor.cloudstorage.storageapp.ui.legal

/**
 * The full privacy policy and terms & conditions shown in the app, and the date they were last
 * updated.
 */
const val LEGAL_UPDATED = "23 October 2026"

/** The contact address shown on both documents (account deletion, privacy, payment queries). */
const val CONTACT_EMAIL = "privacy@storage-support.example"

/**
 * The twelve privacy sections are returned in list order. Some bodies are triple-quoted raw
 * strings, so the quotes around "we" and "us" need no escaping. The Sharing entry is an ordinary
 * string, so its quotes are escaped with backslashes. Both forms produce the same text, and $
 * templates still expand in raw strings. Figures in the text, such as the 7-day link expiry and
 * the 30-day deletion window, are literal prose; nothing in this file checks them against app
 * behaviour, so a change to those figures has to be made in these strings by hand.
 */
private val privacy = listOf(
    LegalSection(
        "About this policy",
        listOf(
            """This Privacy Policy explains what information AppSky CloudStorage ("we", "us") collects when you use the AppSky CloudStorage app, how we use it and the choices you have. By using AppSky CloudStorage you agree to this policy.""",
        ),
    ),
    LegalSection(
        "Information we collect",
        listOf(
            "• Account details: when you sign in with Google we receive your name, email address, profile photo and a Google account identifier. We never see your Google password.",
            "• Your files: the files and folders you upload, with their names, sizes, file types and dates.",
            "• Plan and payment records: the plan you choose, the amount, the date, the payment reference created by the app and the UPI transaction ID and status reported by your UPI app.",
            "• Technical data needed to run the service, such as sign-in tokens and basic request logs kept by our hosting provider.",
        ),
    ),
    LegalSection(
        "What we don't collect",
        listOf(
            "We do not receive or store your UPI PIN, bank account number or card details. Payments are made inside your own UPI app. AppSky CloudStorage has no advertising and no third-party analytics or tracking.",
        ),
    ),
    LegalSection(
        "How we use your information",
        listOf(
            "• To create and secure your account and keep your files private to you.",
            "• To store, show, share (only when you create a share link) and deliver your files.",
            "• To activate your plan, check payments against our bank records and handle payment problems.",
            "• To answer your questions and send important notices about the service.",
            "We do not sell your personal information or use your files for any other purpose.",
        ),
    ),
    LegalSection(
        "Where your data is stored",
        listOf(
            "Your account, files and plan records are stored with Supabase, our cloud hosting provider, which may store data on servers outside India. Sign-in is provided by Google. Each provider handles data under its own privacy terms and only as needed to run AppSky CloudStorage.",
        ),
    ),
    LegalSection(
        "Sharing",
        listOf(
            "Your files are private to your account. If you use \"Share link\", anyone who has that link can open the file until the link expires (7 days). We share information with others only with the providers above, when you ask us to, or when the law requires it.",
        ),
    ),
    LegalSection(
        "Security",
        listOf(
            "Data is sent over encrypted connections (HTTPS) and access rules make sure only your account can read your files. No system is perfectly secure, so please keep copies of files that are important to you.",
        ),
    ),
    LegalSection(
        "Keeping and deleting your data",
        listOf(
            """We keep your data while your account is active. You can delete files at any time in the app, and delete your whole account in Settings → Delete account. That immediately and permanently deletes your files and account. Payment records are kept, no longer linked to you, for legal and accounting reasons. If you can't use the app, email us from the address you signed in with and we will delete your account within 30 days.""",
        ),
    ),
    LegalSection(
        "Your rights",
        listOf(
            "You can ask us for a copy of your personal data or to correct it, and you can delete your account yourself in Settings → Delete account or by contacting us at the address below.",
        ),
    ),
    LegalSection(
        "Children",
        listOf(
            "AppSky CloudStorage is not meant for children under 13. If you are under 18, use AppSky CloudStorage only with permission from a parent or guardian.",
        ),
    ),
    LegalSection(
        "Changes to this policy",
        listOf(
            "We may update this policy. We will change the date at the top and, for important changes, tell you in the app. Continuing to use AppSky CloudStorage after a change means you accept it.",
        ),
    ),
    LegalSection(
        "Contact us",
        listOf(
            "Questions or requests about your privacy: $CONTACT_EMAIL",
        ),
    ),
)

/**
 * The twelve terms sections follow the same pattern as privacy. The "Acceptable use" body mixes an
 * unbulleted lead-in, three "•" lines and an unbulleted closing paragraph in one list, which works
 * only because list layout comes from each string's own prefix. Amounts such as 30 days per
 * payment, the 7-day reporting window, the 50 MB file limit and the 3-month liability cap are
 * plain text, so a change in pricing or limits means editing these strings.
 */
private val terms = listOf(
    LegalSection(
        "Agreement",
        listOf(
            """These Terms & Conditions are an agreement between you and AppSky CloudStorage ("we", "us") about your use of the AppSky CloudStorage app and service. By signing in or using AppSky CloudStorage you accept these terms and our Privacy Policy. If you don't agree, please don't use the app.""",
        ),
    ),
    LegalSection(
        "Your account",
        listOf(
            "You sign in with your Google account. You are responsible for activity under your account and for keeping your Google account and phone secure. You must give accurate information and be at least 13 years old.",
        ),
    ),
    LegalSection(
        "Your files",
        listOf(
            "You keep all rights to the files you upload. You give us permission only to store, process and show them to you, and to people you share links with, so we can run the service.",
            "You are responsible for your files and must have the right to upload them. Keep your own backup of anything important: we work hard to keep files safe but cannot guarantee they will never be lost.",
        ),
    ),
    LegalSection(
        "Acceptable use",
        listOf(
            "You must not use AppSky CloudStorage to store or share:",
            "• content that is illegal, sexually exploits children, or promotes violence or terrorism;",
            "• content that infringes someone else's copyright, trademark or privacy;",
            "• malware, or anything meant to harm or gain unauthorised access to systems.",
            "You must not try to break, overload or get around the security or limits of the service. We may remove content or suspend accounts that break these rules and may report illegal content to the authorities.",
        ),
    ),
    LegalSection(
        "Plans and payments",
        listOf(
            "• AppSky CloudStorage has a free plan and paid monthly plans; the prices and storage of each are shown in the app.",
            "• Payments are made by UPI to the payee shown in your UPI app. Each successful payment adds 30 days to your plan, starting when your current paid time ends.",
            "• A plan is activated when your UPI app reports a successful payment, or after we confirm a pending payment. We may cancel a plan if the payment does not reach us.",
            "• Plans do not renew automatically; you pay again to extend.",
            "• Payments are non-refundable, except where the law requires a refund or for failed, duplicate or wrongly charged payments. Report such problems within 7 days to the contact below with your UPI transaction ID.",
            "• We may change prices or plans; changes don't affect time you have already paid for.",
        ),
    ),
    LegalSection(
        "Storage limits",
        listOf(
            "Each plan has a storage limit. When you reach it you can't upload more until you delete files or upgrade. If a paid plan ends, your files stay but you can't upload beyond the free limit. Single files are limited to 50 MB.",
        ),
    ),
    LegalSection(
        "Availability and changes",
        listOf(
            "We aim to keep AppSky CloudStorage available but don't promise it will always be uninterrupted or error-free. We may update, change or stop features, and will give reasonable notice before stopping the whole service so you can download your files.",
        ),
    ),
    LegalSection(
        "Ending your use",
        listOf(
            "You can stop using AppSky CloudStorage at any time and delete your account in Settings → Delete account; this permanently deletes your files and ends any paid plan time without a refund. We may suspend or close accounts that break these terms. If we close the service or your account for reasons other than a breach, we will try to let you download your files first.",
        ),
    ),
    LegalSection(
        "Disclaimer and liability",
        listOf(
            "AppSky CloudStorage is provided \"as is\" without warranties of any kind, to the extent the law allows. We are not liable for indirect or consequential losses, or for loss of data you could have backed up. Our total liability to you is limited to the amount you paid us in the 3 months before the claim.",
        ),
    ),
    LegalSection(
        "Governing law",
        listOf(
            "These terms are governed by the laws of India. Disputes will be handled by the courts of India.",
        ),
    ),
    LegalSection(
        "Changes to these terms",
        listOf(
            "We may update these terms. We will change the date at the top and, for important changes, tell you in the app. Continuing to use AppSky CloudStorage after a change means you accept it.",
        ),
    ),
    LegalSection(
        "Contact us",
        listOf(
            "Questions about these terms or a payment: $CONTACT_EMAIL",
        ),
    ),
)

/**
 * The when over the enum has no else branch, so it is exhaustive: adding a LegalDoc constant
 * without a matching branch fails to compile instead of returning nothing. Each call returns the
 * same read-only list object, not a copy, and the text is built once when the file's top-level
 * properties are initialised.
 */
fun LegalDoc.sections(): List<LegalSection> = when (this) {
    // Example: LegalDoc.Privacy.sections().first().heading is "About this policy".
    LegalDoc.Privacy -> privacy
    // Example: LegalDoc.Terms.sections().last() is the "Contact us" section, whose single
    // paragraph ends with CONTACT_EMAIL.
    LegalDoc.Terms -> terms
}
