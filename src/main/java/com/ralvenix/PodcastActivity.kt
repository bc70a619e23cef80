/*
 * Shows a fixed list of 40 podcast episodes and streams the chosen one through a single
 * MediaPlayer, with a player bar for play and pause, 3-second skips, next and previous, a speed
 * cycle and a seek slider. A row tap or next/previous assigns podcast and calls
 * prepareCurrentPodcast. That method resets the player, marks the row loading and starts an
 * asynchronous prepare with a bearer-token header; onPrepared then applies the speed, sets the
 * duration and calls startPlayback. While audio plays, a Runnable on the main-looper handler
 * repeats every 100 ms to move the slider, and once it finds the player stopped it sets the row
 * back to 0 and stops repeating. The adapter's row state is the shared signal between these paths:
 * 0 for play, 1 for playing, 2 for loading.
 */
package com.ralvenix

import adapters.PodcastAdapter
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import com.google.gson.Gson
import com.ralvenix.objects.PodcastRes
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.databinding.ActivityPodcastBinding

/**
 * All player state lives in this activity's fields. The player is created on the main thread, so
 * its prepared, completion, error and seek events and the handler ticks all run on that thread,
 * together with the click listeners.
 */
class PodcastActivity : BaseActivity<ActivityPodcastBinding>() {

    /**
     * Gives the generated inflate function for this screen's layout binding through the overridden
     * property.
     */
    override val bindingInflater: (LayoutInflater) -> ActivityPodcastBinding = ActivityPodcastBinding::inflate
    /**
     * Holds the episode rows and the state number of each row. It is assigned in setUpViews, so
     * every method that uses it relies on setUpViews having run first.
     */
    lateinit var mAdapter: PodcastAdapter
    /**
     * The episode that is loaded, or being loaded, into player. It stays uninitialized until the
     * first row tap or next/previous, so any code that reads podcast.id before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var podcast: PodcastRes
    /**
     * Adapter position of the current episode. playNext and playPrevious step from it, and a row
     * tap overwrites it before the row's state is checked.
     */
    var currentIndex = 0

    // Set while the user drags the slider so the seek does not restart progress updates
    var isSeeking = false
    /**
     * Speed chosen with tvSpeed, starting at 1x. It is kept across podcast changes: onPrepared
     * applies it to each new stream, and startPlayback applies it again when the player reports a
     * different speed.
     */
    private var playbackSpeed = 1.0f
    /**
     * This is true once onPrepared() has run. An error sets it false again, so a tap on the row
     * streams the podcast again rather than resuming it.
     */
    private var isPrepared = false
    /**
     * One player serves the whole screen. prepareCurrentPodcast resets it before each new stream,
     * and onDestroy releases it.
     */
    val player = MediaPlayer()
    /**
     * Bound to the main looper so that progress ticks run on the UI thread, where they can update
     * the views. removeCallbacksAndMessages(null) drops every pending tick at once.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Sets up the toolbar first, then the views, the listeners and the episode list.
     */
    override fun onInit() {
        setupToolbar(16)
        setUpViews()
    }

    /**
     * Wires every listener and fills the adapter with the hard-coded episode list. No stream
     * starts here; the player stays idle until a row tap, next or previous.
     */
    private fun setUpViews() {

        setToolbarTitle(getString(R.string.podcasts))
        player.setScreenOnWhilePlaying(true)

        mAdapter = PodcastAdapter(currentActivity())
        binding.rvPodcasts.adapter = mAdapter

        mAdapter.setOnItemClickListener(object : PodcastAdapter.OnItemClickListener {

            // Branches on the row's current state. State 1 pauses and state 0 resumes or loads.
            // State 2 has no branch, so a tap during loading does nothing.
            override fun onItemClick(position: Int) {
                // Stored before the state check, so next and previous step from the tapped row
                // even when the tap only pauses.
                currentIndex = position
                val item = mAdapter.getItem(position)

                when (item.state) {

                    1 -> {
                        // Pausing keeps the stream prepared, so a later tap on the same row takes
                        // the resume branch below.
                        pausePlayback()
                    }

                    0 -> {
                        // Tapping the podcast already loaded resumes it without reloading. Any
                        // other row, or this one after an error, resets the player and streams
                        // from the start. The isInitialized check covers the first tap, before
                        // any podcast has been chosen.
                        if (::podcast.isInitialized && podcast == item && isPrepared) {
                            startPlayback()
                        } else {
                            // Must be assigned before prepareCurrentPodcast, because that method
                            // reads podcast for the titles, the URL and the row id.
                            podcast = item
                            prepareCurrentPodcast()
                        }
                    }
                }
            }

            // Opens the tapped row's own episode link through AppUtils and does not touch the
            // player.
            override fun onSpotifyClick(position: Int) {
                val item = mAdapter.getItem(position)

                AppUtils.openUrl(
                    currentActivity(),
                    item.spotifyLink
                )
            }
        })

        // The choice depends on player.isPlaying, not on the row state; see togglePlayback.
        binding.btnPlay.setOnClickListener {
            togglePlayback()
        }

        // Moves 3000 ms ahead, capped at the duration.
        binding.btnForward.setOnClickListener {
            fastForward()
        }

        // Moves 3000 ms back, floored at 0.
        binding.btnRewind.setOnClickListener {
            rewind()
        }

        // Loads the next row in list order. On the last row the tap does nothing.
        binding.btnNext.setOnClickListener {
            playNext()
        }

        // Loads the previous row in list order. On the first row the tap does nothing.
        binding.btnPrevious.setOnClickListener {
            playPrevious()
        }

        // Opens the link for the whole show, not for a single episode.
        binding.btnSpotify.setOnClickListener {
            openShowLink()
        }

        // Runs when any seekTo finishes, whether it came from the slider, fastForward or rewind.
        // It starts a new progress chain unless isSeeking is true at that moment.
        player.setOnSeekCompleteListener {

            if (!isSeeking) {
                startProgressUpdates()
            }
        }

        // Moves to the next speed in the fixed cycle and applies it if the player is playing.
        binding.tvSpeed.setOnClickListener {
            cycleSpeed()
        }

        // fromUser is false when startProgressUpdates or onPlaybackCompleted set slider.value from
        // code, so those updates never lead to a seekTo; only the user's drags and taps seek.
        // Slider values are milliseconds, because setDurationLabel sets valueTo to the stream's
        // duration.
        binding.slider.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                AppLogger.log("seek", "" + value)
                isSeeking = true
                // toInt() truncates, so a slider value of 1234.9 seeks to 1234 ms.
                player.seekTo(value.toInt())
                isSeeking = false
            }
        }

        // The order of this list is the adapter order, which currentIndex, playNext and
        // playPrevious follow. updateState receives each entry's id, not its position.
        val list = arrayListOf<PodcastRes>()

        // Ids 1 to 11 are tagged beginner. Each audio URL is the API base URL plus a file name
        // under api/podcasts/, and prepareCurrentPodcast requests it with the stored token.
        list.add(
            PodcastRes(
                id = 1,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/TOURIST.m4a",
                title = "Being a Local",
                subTitle = "Essential Words for Cultural Integration",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode01",
                type = "beginner",
                content = "Welcome to Northbrook English Podcast!. In this episode, we explore the power of a well-structured daily routine. Discover simple yet impactful habits that can boost your productivity, improve your mindset, and help you take control of your day."
            )
        )

        list.add(
            PodcastRes(
                id = 2,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/SHOPPING.m4a",
                title = "Essential Shopping Vocabulary",
                subTitle = "Your Guide to Shopping in English",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode02",
                type = "beginner",
                content = "Welcome to Northbrook English Podcast!. Traveling for work? This episode shares real tips for making the most of business trips, especially when you're in a new country. From simple travel phrases to small things that make a big difference, we've got you covered."
            )
        )
        list.add(
            PodcastRes(
                id = 3,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/ORDERING A CAFE.m4a",
                title = "How to Order at Restaurants and Cafes",
                subTitle = "Essential English Phrases",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode03",
                type = "beginner",
                content = "Welcome to Northbrook English Podcast!. Whether you’re picking up something quick or searching for a local gift, shopping in a new place can be tricky. In this episode, we talk about how to shop smart and confidently—especially when you don’t speak the language."
            )
        )

        list.add(
            PodcastRes(
                id = 4,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/ASKING FOR DIRECTIONS.m4a",
                title = "Finding Your Way",
                subTitle = "Essential English for Asking Directions",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode04",
                type = "beginner",
                content = "Welcome to Northbrook English Podcast!. Need a coffee before a meeting? We walk you through how to order at a café without the stress. It’s short, simple, and perfect for professionals on the go."
            )
        )

        list.add(
            PodcastRes(
                id = 5,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/DAILY ROUTINE.m4a",
                title = "Daily Routine",
                subTitle = "Learning English Through Everyday Life",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode05",
                type = "beginner",
                content = "Welcome to Northbrook English Podcast!. Don’t let getting lost slow you down. This episode gives you clear, polite ways to ask for directions when you're in a new place—so you can stay on schedule and keep things professional."
            )
        )

        list.add(
            PodcastRes(
                id = 6,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Relationships.mp3",
                title = "Relationships",
                subTitle = "Learn the language of connections and friendships",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode06",
                type = "beginner",
                content = "Welcome to Northbrook English Podcast! Today we explore essential vocabulary for talking about relationships. You'll learn how to describe different types of relationships, express feelings, and discuss interactions with others. Perfect for beginners who want to connect more meaningfully in English!"
            )
        )

        list.add(
            PodcastRes(
                id = 7,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/At the Doctor_s Office.mp3",
                title = "At the Doctor's Office",
                subTitle = "Essential medical vocabulary for healthcare visits",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode07",
                type = "beginner",
                content = "Welcome to Northbrook English Podcast! In this episode, we cover important phrases and vocabulary for medical appointments. From describing symptoms to understanding instructions and asking questions, you'll gain confidence for your next doctor's visit in an English-speaking environment."
            )
        )

        list.add(
            PodcastRes(
                id = 8,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Hobbies.mp3",
                title = "Hobbies",
                subTitle = "Express your interests and passions in English",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode08",
                type = "beginner",
                content = "Welcome to Northbrook English Podcast! Join us as we explore vocabulary for discussing hobbies and leisure activities. Learn how to talk about what you enjoy doing in your free time, ask others about their interests, and have engaging conversations about pastimes and passions."
            )
        )

        list.add(
            PodcastRes(
                id = 9,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Phone Conversations.mp3",
                title = "Phone Conversations",
                subTitle = "Master the art of English telephone communication",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode09",
                type = "beginner",
                content = "Welcome to Northbrook English Podcast! Today we tackle the challenge of phone conversations in English. Discover essential phrases for making calls, answering the phone, leaving messages, and handling common phone situations with confidence, even without visual cues."
            )
        )

        list.add(
            PodcastRes(
                id = 10,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Shopping for Clothes.mp3",
                title = "Shopping for Clothes",
                subTitle = "Navigate clothing stores with confidence",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode10",
                type = "beginner",
                content = "Welcome to Northbrook English Podcast! In this practical episode, we explore vocabulary and phrases for shopping for clothes. Learn how to ask for sizes, colors, and styles, discuss prices, and handle returns and exchanges in English-speaking stores."
            )
        )

        list.add(
            PodcastRes(
                id = 11,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Making Small Talk.mp3",
                title = "Making Small Talk",
                subTitle = "The art of casual conversation in English",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode11",
                type = "beginner",
                content = "Welcome to Northbrook English Podcast! Today we dive into the world of small talk - those friendly, casual conversations that build connections. Learn conversation starters, questions to ask, appropriate topics, and how to keep conversations flowing naturally in English."
            )
        )

        // Ids 12 to 20 are tagged grammar.
        list.add(
            PodcastRes(
                id = 12,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Common Prepositions & How to Use Them.mp3",
                title = "Common Prepositions & How to Use Them",
                subTitle = "Master those tricky small words that show relationships",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode12",
                type = "grammar",
                content = "Welcome to Northbrook English Podcast! In this episode, we tackle one of the most challenging aspects of English: prepositions. Learn how to use in, on, at, by, and many other prepositions correctly through clear explanations and practical examples."
            )
        )

        list.add(
            PodcastRes(
                id = 13,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Modal Verbs Explained.mp3",
                title = "Modal Verbs Explained",
                subTitle = "Express ability, possibility, and obligation clearly",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode13",
                type = "grammar",
                content = "Welcome to Northbrook English Podcast! Today we demystify modal verbs like can, should, must, and might. Discover how these powerful verbs express different meanings and learn to use them correctly to communicate necessity, ability, permission, and possibility."
            )
        )

        list.add(
            PodcastRes(
                id = 14,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Phrasal Verbs in Everyday English.mp3",
                title = "Phrasal Verbs in Everyday English",
                subTitle = "Decode those confusing verb-particle combinations",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode14",
                type = "grammar",
                content = "Welcome to Northbrook English Podcast! Join us as we explore phrasal verbs - those common verb combinations that often confuse English learners. Learn practical phrasal verbs grouped by themes, understand their meanings, and incorporate them into your everyday English."
            )
        )

        list.add(
            PodcastRes(
                id = 15,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Adjectives vs. Adverbs.mp3",
                title = "Adjectives vs. Adverbs",
                subTitle = "Learn when to use each type of descriptor",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode15",
                type = "grammar",
                content = "Welcome to Northbrook English Podcast! In this episode, we clarify the sometimes confusing distinction between adjectives and adverbs. Discover how to correctly modify nouns and verbs, avoid common mistakes, and make your English more precise and accurate."
            )
        )

        list.add(
            PodcastRes(
                id = 16,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Using Articles (a, an, the) Correctly.mp3",
                title = "Using Articles (a, an, the) Correctly",
                subTitle = "Master those tiny but crucial words",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode16",
                type = "grammar",
                content = "Welcome to Northbrook English Podcast! Today we tackle English articles - those small but important words that cause big confusion. Learn when to use a, an, the, or no article at all with clear rules, helpful examples, and practical exercises."
            )
        )

        list.add(
            PodcastRes(
                id = 17,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Synonyms & Antonyms to Expand Vocabulary.mp3",
                title = "Synonyms & Antonyms to Expand Vocabulary",
                subTitle = "Enrich your English with word relationships",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode17",
                type = "grammar",
                content = "Welcome to Northbrook English Podcast! Join us to explore synonyms and antonyms - words with similar and opposite meanings. Discover how understanding these word relationships can help you express yourself more precisely and make your English more varied and interesting."
            )
        )

        list.add(
            PodcastRes(
                id = 18,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Common Idioms & Expressions.mp3",
                title = "Common Idioms & Expressions",
                subTitle = "Understand the colorful phrases native speakers love",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode18",
                type = "grammar",
                content = "Welcome to Northbrook English Podcast! Today we explore common English idioms and expressions that might sound strange when translated literally. Learn the meanings behind phrases like \"break the ice\" and \"cost an arm and a leg\" to sound more natural in your conversations."
            )
        )

        list.add(
            PodcastRes(
                id = 19,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/False Friends & Confusing Words.mp3",
                title = "False Friends & Confusing Words",
                subTitle = "Avoid common vocabulary mix-ups and mistakes",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode19",
                type = "grammar",
                content = "Welcome to Northbrook English Podcast! In this episode, we focus on false friends and confusing word pairs that often trick English learners. Learn to distinguish between words that look or sound similar but have different meanings to avoid embarrassing misunderstandings."
            )
        )

        list.add(
            PodcastRes(
                id = 20,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Mastering the 12 English Tenses.mp3",
                title = "Mastering the 12 English Tenses",
                subTitle = "Navigate the English time system with confidence",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode20",
                type = "grammar",
                content = "Welcome to Northbrook English Podcast! Today we tackle the comprehensive English tense system. Understand when and how to use each of the 12 tenses, learn their formations, and discover how they express different time relationships for more accurate communication."
            )
        )

        // Ids 21 to 30 are tagged business.
        list.add(
            PodcastRes(
                id = 21,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Writing Effective Emails in English.mp3",
                title = "Writing Effective Emails in English",
                subTitle = "Craft clear, professional business communications",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode21",
                type = "business",
                content = "Welcome to Northbrook English Podcast! Join us as we explore the elements of effective business emails in English. Learn proper structure, appropriate greetings and closings, useful phrases, and tips for maintaining the right tone to make a positive impression in your professional correspondence."
            )
        )

        list.add(
            PodcastRes(
                id = 22,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Making Introductions & Networking Professionally.mp3",
                title = "Making Introductions & Networking Professionally",
                subTitle = "Connect confidently in business settings",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode22",
                type = "business",
                content = "Welcome to Northbrook English Podcast! Today we focus on professional introductions and networking in English. Discover phrases for introducing yourself and others, initiating conversations, exchanging contact information, and building business relationships across cultural boundaries."
            )
        )

        list.add(
            PodcastRes(
                id = 23,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Phone Calls & Conference Call Phrases.mp3",
                title = "Phone Calls & Conference Call Phrases",
                subTitle = "Communicate effectively in business calls",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode23",
                type = "business",
                content = "Welcome to Northbrook English Podcast! In this episode, we tackle professional phone and conference call communication. Learn phrases for starting and ending calls, dealing with communication problems, taking messages, and participating effectively in multi-person calls."
            )
        )

        list.add(
            PodcastRes(
                id = 24,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Presenting Ideas Clearly in Meetings.mp3",
                title = "Presenting Ideas Clearly in Meetings",
                subTitle = "Express your thoughts confidently and persuasively",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode24",
                type = "business",
                content = "Welcome to Northbrook English Podcast! Today we focus on presenting ideas effectively in business meetings. Discover language for introducing proposals, supporting your points, handling questions, and responding to others' ideas to make your contributions more impactful."
            )
        )

        list.add(
            PodcastRes(
                id = 25,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Job Interviews.mp3",
                title = "Job Interviews",
                subTitle = "Make a great impression with potential employers",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode25",
                type = "business",
                content = "Welcome to Northbrook English Podcast! Join us as we explore essential language for job interviews in English. Learn how to discuss your experience and skills, answer common questions, ask intelligent questions of your own, and follow up professionally after the interview."
            )
        )

        list.add(
            PodcastRes(
                id = 26,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Negotiation Language & Tactics.mp3",
                title = "Negotiation Language & Tactics",
                subTitle = "Master the art of business discussions",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode26",
                type = "business",
                content = "Welcome to Northbrook English Podcast! Today we explore the language of effective negotiation in English. Discover phrases for making proposals, countering offers, finding compromise, and reaching agreements that satisfy all parties in various business contexts."
            )
        )

        list.add(
            PodcastRes(
                id = 27,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Giving and Receiving Feedback Politely.mp3",
                title = "Giving and Receiving Feedback Politely",
                subTitle = "Exchange constructive criticism professionally",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode27",
                type = "business",
                content = "Welcome to Northbrook English Podcast! In this episode, we focus on the delicate task of giving and receiving feedback in English. Learn how to deliver constructive criticism tactfully, acknowledge feedback gracefully, and maintain positive professional relationships throughout the process."
            )
        )

        list.add(
            PodcastRes(
                id = 28,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Customer Service.mp3",
                title = "Customer Service",
                subTitle = "Assist clients and handle inquiries effectively",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode28",
                type = "business",
                content = "Welcome to Northbrook English Podcast! Today we explore customer service communication in English. Master phrases for greeting customers, handling inquiries, addressing complaints, offering solutions, and concluding interactions positively across different service channels."
            )
        )

        list.add(
            PodcastRes(
                id = 29,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Discussing Projects & Deadlines.mp3",
                title = "Discussing Projects & Deadlines",
                subTitle = "Manage work timelines and expectations clearly",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode29",
                type = "business",
                content = "Welcome to Northbrook English Podcast! Join us as we examine language for project management and deadline discussions. Learn phrases for planning timelines, reporting progress, addressing delays, requesting extensions, and keeping projects on track in professional settings."
            )
        )

        list.add(
            PodcastRes(
                id = 30,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Cross-Cultural Communication Tips.mp3",
                title = "Cross-Cultural Communication Tips",
                subTitle = "Bridge differences for effective global collaboration",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode30",
                type = "business",
                content = "Welcome to Northbrook English Podcast! In this episode, we explore strategies for effective cross-cultural communication in English. Discover how to navigate differences in communication styles, build rapport across cultures, avoid misunderstandings, and collaborate successfully in today's diverse business environment."
            )
        )

        // Ids 31 to 40 are tagged intermediate.
        list.add(
            PodcastRes(
                id = 31,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Money & Personal Finance.mp3",
                title = "Money & Personal Finance",
                subTitle = "Discuss budgeting, banking, and financial decisions",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode31",
                type = "intermediate",
                content = "Welcome to Northbrook English Podcast! Today we explore vocabulary for personal finance and money management. Learn to discuss budgeting, banking services, making purchases, saving money, and talking about financial goals and decisions in everyday situations."
            )
        )

        list.add(
            PodcastRes(
                id = 32,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Food & Dining Experiences.mp3",
                title = "Food & Dining Experiences",
                subTitle = "Order meals, discuss cuisine, and enjoy dining out",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode32",
                type = "intermediate",
                content = "Welcome to Northbrook English Podcast! In this episode, we focus on food-related vocabulary and dining experiences. Master menu terminology, restaurant etiquette, cooking methods, and how to describe flavors and dietary preferences."
            )
        )

        list.add(
            PodcastRes(
                id = 33,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Entertainment & Media.mp3",
                title = "Entertainment & Media",
                subTitle = "Discuss movies, music, books, and popular culture",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode33",
                type = "intermediate",
                content = "Welcome to Northbrook English Podcast! Today we explore entertainment vocabulary and how to discuss what you watch, read, and listen to. Learn to give opinions about movies, describe music genres, and talk about your entertainment preferences."
            )
        )

        list.add(
            PodcastRes(
                id = 34,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Health & Fitness.mp3",
                title = "Health & Fitness",
                subTitle = "Discuss wellness, exercise, and healthy lifestyle choices",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode34",
                type = "intermediate",
                content = "Welcome to Northbrook English Podcast! Join us as we expand on basic health vocabulary to include fitness, nutrition, wellness routines, and lifestyle choices. Perfect for discussing your health goals and understanding wellness advice."
            )
        )

        list.add(
            PodcastRes(
                id = 35,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Weather & Seasons.mp3",
                title = "Weather & Seasons",
                subTitle = "Go beyond basic weather to seasonal activities and climate",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode35",
                type = "intermediate",
                content = "Welcome to Northbrook English Podcast! In this episode, we explore detailed weather vocabulary, seasonal changes, climate discussions, and how weather affects daily life and activities in different regions."
            )
        )

        list.add(
            PodcastRes(
                id = 36,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Home & Living Situations.mp3",
                title = "Home & Living Situations",
                subTitle = "Describe your living space and household routines",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode36",
                type = "intermediate",
                content = "Welcome to Northbrook English Podcast! Today we focus on vocabulary for homes, apartments, neighborhoods, and daily routines. Learn to describe living spaces, household chores, and discuss housing preferences and situations."
            )
        )

        list.add(
            PodcastRes(
                id = 37,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Past, Present & Future Plans.mp3",
                title = "Past, Present & Future Plans",
                subTitle = "Tell stories and discuss life events across different time periods",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode37",
                type = "intermediate",
                content = "Welcome to Northbrook English Podcast! In this episode, we practice using different tenses naturally to talk about life experiences, current situations, and future goals. Build fluency in storytelling and planning conversations."
            )
        )

        list.add(
            PodcastRes(
                id = 38,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Expressing Opinions & Preferences.mp3",
                title = "Expressing Opinions & Preferences",
                subTitle = "Share your thoughts and agree or disagree politely",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode38",
                type = "intermediate",
                content = "Welcome to Northbrook English Podcast! Today we learn sophisticated ways to express opinions, preferences, and reactions. Master language for agreeing, disagreeing, and discussing different viewpoints in a respectful manner."
            )
        )

        list.add(
            PodcastRes(
                id = 39,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Problem-Solving & Making Suggestions.mp3",
                title = "Problem-Solving & Making Suggestions",
                subTitle = "Offer advice and work through everyday challenges",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode39",
                type = "intermediate",
                content = "Welcome to Northbrook English Podcast! Join us as we explore language for identifying problems, offering solutions, giving advice, and making suggestions. Perfect for helping others and handling everyday challenges collaboratively."
            )
        )

        list.add(
            PodcastRes(
                id = 40,
                audio = ApiEndpoints.baseUrl() + "api/podcasts/Social Events & Celebrations.mp3",
                title = "Social Events & Celebrations",
                subTitle = "Navigate parties, holidays, and special occasions",
                spotifyLink = "https://open.spotify.com/episode/exampleEpisode40",
                type = "intermediate",
                content = "Welcome to Northbrook English Podcast! In this episode, we focus on social gatherings, celebrations, and special events. Learn vocabulary for holidays, party planning, gift-giving, and participating in various social occasions."
            )
        )

        // Logs the whole list serialized by Gson, including every URL and description.
        AppLogger.log("podcasts", Gson().toJson(list))
        // The rows appear only from this call. llPlayer keeps its layout visibility until
        // startPlayback makes it visible.
        mAdapter.setItems(list)
    }

    /**
     * Starts or resumes the prepared player and brings the UI in line with it: the bar is shown,
     * the row goes to state 1 and the button shows pause. It expects podcast to be set and the
     * player prepared. onPrepared and the resume branch of a row tap meet that condition, while
     * togglePlayback calls this whenever the player is not playing.
     */
    fun startPlayback() {

        binding.llPlayer.visibility = View.VISIBLE
        mAdapter.updateState(
            podcast.id,
            1
        )

        binding.btnPlay.setIconResource(
            R.drawable.ic_pause
        )

        player.start()

        // Checked after start() because applyPlaybackSpeed acts only while the player plays, so a
        // speed chosen while paused takes effect here. Example: paused at 1x, the user taps the
        // speed label to 1.5x; nothing changes until play, when 1.0 != 1.5 triggers the apply.
        if (player.playbackParams.speed != playbackSpeed) {
            applyPlaybackSpeed()
        }

        // Each call posts a new tick chain. A chain ends itself once a tick finds the player not
        // playing.
        startProgressUpdates()
    }

    /**
     * Pauses without cancelling pending ticks. The next tick finds the player not playing, sets
     * the same row state and icon, and does not repost, which ends the chain.
     */
    fun pausePlayback() {

        mAdapter.updateState(
            podcast.id,
            0
        )

        binding.btnPlay.setIconResource(
            R.drawable.ic_play
        )

        player.pause()
    }


    /**
     * Loads podcast into the player from the start. Callers assign podcast, and currentIndex for
     * next and previous, before calling it. Playback does not start here; it starts in onPrepared
     * once the stream is ready.
     */
    private fun prepareCurrentPodcast() {
        // A progress tick still pending from the previous podcast would find the player not
        // playing and mark the new row idle while it loads.
        handler.removeCallbacksAndMessages(null)

        // Update UI
        binding.slider.value = 0f

        // State 2 marks the row as loading until onPrepared() calls startPlayback() or the error
        // listener returns it to 0. Row taps are ignored during this time.
        mAdapter.updateState(
            podcast.id,
            2
        )

        // The titles change at once, while the stream is still loading.
        binding.tvTitle.text = podcast.title
        binding.tvSubTitle.text = podcast.subTitle

        // Create headers for authentication
        val headers = mapOf(
            "Authorization" to "Bearer ${AppUtils.getPreference(this@PodcastActivity,
                "token"
            )}"
        )

        AppLogger.log("audio", podcast.audio)
        // Parsed from the URL string exactly as given in the list.
        val audioUri: Uri = Uri.parse(podcast.audio)

        // Configure MediaPlayer for streaming
        player.reset()
        // setDataSource needs a player in the idle state, and the reset() just above returns it
        // there from any earlier state. The headers map sends the bearer token with the stream
        // request.
        player.setDataSource(
            currentActivity(),
            audioUri,
            headers
        )

        // Returns at once while the stream loads. The row stays in state 2 until the prepared or
        // error listener below runs.
        player.prepareAsync()

        // Setting the listeners after prepareAsync() works here. The prepared, completion and error
        // events arrive through the main looper, so they cannot run before this method returns.
        player.setOnPreparedListener {
            // Applies the speed and duration, then starts playback.
            onPrepared(it)
        }

        player.setOnCompletionListener {
            // Clears only the position display. The row and the button are reset by the progress
            // tick.
            onPlaybackCompleted(it)
        }

        // A stream that fails, for example with no network, returns the row and button to play.
        // Returning true keeps the completion listener from running as well.
        player.setOnErrorListener { _, _, _ ->
            isPrepared = false
            // Back to 0 so that a tap on this row reaches the load branch again, now that
            // isPrepared is false.
            mAdapter.updateState(
                podcast.id,
                0
            )
            binding.btnPlay.setIconResource(
                R.drawable.ic_play
            )
            true
        }
    }


    /**
     * Posts a Runnable that repeats every 100 ms while the player plays and isSeeking is false,
     * copying the position to the slider and tvStart. When that check fails, the Runnable sets the
     * row to 0 and the button to play and does not repost, so that chain ends. Finishing, pausing
     * and a stopped stream all reach the UI this way.
     */
    private fun startProgressUpdates() {

        handler.postDelayed(
            object : Runnable {

                override fun run() {

                    // isPlaying is read on every tick, so any stop, from any cause, ends the loop
                    // at the next tick.
                    if (
                        player.isPlaying &&
                        !isSeeking
                    ) {

                        try {

                            // currentPosition is capped at valueTo, which is the duration set in
                            // setDurationLabel, so the slider never goes past its maximum.
                            // Example: a position of 60020 ms with valueTo 60000 sets 60000.
                            binding.slider.value =

                                player
                                    .currentPosition
                                    .toFloat()
                                    .coerceAtMost(
                                        binding
                                            .slider
                                            .valueTo
                                    )

                            AppLogger.log(
                                "value",
                                "" +
                                        player
                                            .currentPosition
                                            .toFloat()
                                            .coerceAtMost(
                                                binding
                                                    .slider
                                                    .valueTo
                                            )
                            )

                            // Shows the uncapped position as mm:ss, or as hh:mm:ss past one hour.
                            binding.tvStart.text =

                                formatTime(
                                    player.currentPosition
                                )

                            // Reposting only in this branch keeps the loop alive. An exception
                            // thrown above skips the repost, which also ends the chain.
                            handler.postDelayed(
                                this,
                                100
                            )

                        } catch (
                            e: Exception
                        ) {
                            // The exception is only printed, and no further tick is scheduled for
                            // this chain.
                            e.printStackTrace()
                        }

                    } else {

                        // Reached when the player is not playing or isSeeking is true.
                        AppLogger.log("isPlaying", "false")

                        // The row goes back to 0 so the next tap on it takes the play or resume
                        // branch.
                        mAdapter.updateState(
                            podcast.id,
                            0
                        )

                        // Brings the bar's button in line with the row.
                        binding.btnPlay.setIconResource(
                            R.drawable.ic_play
                        )
                    }
                }
            },

            100
        )
    }

    /**
     * Turns milliseconds into mm:ss below one hour and hh:mm:ss from one hour up. Whole seconds
     * are truncated, so 59999 ms shows as 00:59.
     */
    fun formatTime(
        milliseconds: Int
    ): String {

        // Integer division drops the milliseconds.
        val seconds =
            milliseconds / 1000

        // Example: 3725000 ms is 3725 s, which gives 1 hour.
        val hours =
            seconds / 3600

        // Continuing the example: 3725 % 3600 = 125 s, and 125 / 60 = 2 minutes.
        val minutes =
            (seconds % 3600) / 60

        // Continuing the example: 3725 % 60 = 5 seconds, so the result is 01:02:05.
        val secs =
            seconds % 60

        // Hours appear only when they are nonzero. Example: 95000 ms has 0 hours and gives 01:35.
        return if (
            hours > 0
        ) {

            String.format(
                "%02d:%02d:%02d",

                hours,
                minutes,
                secs
            )

        } else {

            String.format(
                "%02d:%02d",

                minutes,
                secs
            )
        }
    }

    /**
     * Called from onPrepared with the stream's duration in milliseconds. tvEnd and the slider's
     * maximum both come from this value, so slider values, currentPosition and seek targets use
     * the same millisecond scale.
     */
    fun setDurationLabel(
        duration: Int
    ) {

        binding.tvEnd.text =

            formatTime(
                duration
            )

        // Fixes the slider's upper bound, which the progress ticks cap the slider value at.
        binding
            .slider
            .valueTo =

            duration.toFloat()

        // Logs the new maximum as a float.
        AppLogger.log(
            "valueTo",
            "" +
                    duration.toFloat()
        )
    }


    /**
     * Chooses from player.isPlaying, not from the row state, so it follows the player even if the
     * row lags behind by up to a tick.
     */
    private fun togglePlayback() {

        if (
            player.isPlaying
        ) {

            // Sets the row to 0 and pauses.
            pausePlayback()

            // Sets the same icon that pausePlayback has just set.
            binding.btnPlay.setIconResource(
                R.drawable.ic_play
            )

        } else {

            // Sets the row to 1, starts the player and begins the progress ticks.
            startPlayback()

            // Sets the same icon that startPlayback has just set.
            binding.btnPlay.setIconResource(
                R.drawable.ic_pause
            )
        }
    }

    /**
     * Seeks 3000 ms ahead, capped at the duration. While the player plays, the tick loop moves the
     * slider; while it is paused no tick runs, so the slider is set here.
     */
    private fun fastForward() {

        val current =
            player
                .currentPosition

        // Logs the duration before the seek for comparison with the position.
        AppLogger.log(
            "duration",
            "" +
                    player
                        .duration
        )

        AppLogger.log(
            "currentPosition",
            "" +
                    current
        )

        // Example: at 58500 of 60000 ms, 61500 is capped to 60000.
        val newPosition =

            (current +
                    3000)
                .coerceAtMost(
                    player
                        .duration
                )

        // The seek-complete listener runs after this and starts a new progress chain.
        player.seekTo(
            newPosition
        )

        // Only a paused player needs the slider moved by hand.
        if (
            !player.isPlaying
        ) {

            binding
                .slider
                .value =

                newPosition
                    .toFloat()
        }
    }

    /**
     * Seeks 3000 ms back, floored at 0, and moves the slider by hand only when the player is
     * paused, for the same reason as fastForward.
     */
    private fun rewind() {

        val current =
            player
                .currentPosition

        AppLogger.log(
            "currentPosition",
            "" +
                    current
        )

        // Example: at 2000 ms, -1000 is raised to 0.
        val newPosition =

            (current -
                    3000)
                .coerceAtLeast(
                    0
                )

        // The seek-complete listener runs after this and starts a new progress chain.
        player.seekTo(
            newPosition
        )

        // While the player plays, the next tick moves the slider instead.
        if (
            !player.isPlaying
        ) {

            binding
                .slider
                .value =

                newPosition
                    .toFloat()
        }
    }

    /**
     * Loads the row after currentIndex, whether or not the current one is playing.
     */
    private fun playNext() {

        // With the 40 items set in setUpViews the positions are 0 to 39, and from 39 the test 40
        // <= 39 fails, so nothing happens.
        if (
            currentIndex + 1 <=
            mAdapter.itemCount - 1
        ) {

            // The index moves before getItem, so podcast and currentIndex stay paired.
            currentIndex++

            podcast =
                mAdapter.getItem(
                    currentIndex
                )

            // Resets the player and marks the new row as loading.
            prepareCurrentPodcast()
        }
    }

    /**
     * Loads the row before currentIndex. From position 0 the test fails and nothing happens.
     */
    private fun playPrevious() {

        if (
            currentIndex - 1 >= 0
        ) {

            // The index moves before getItem, so podcast and currentIndex stay paired.
            currentIndex--

            podcast =
                mAdapter.getItem(
                    currentIndex
                )

            // Resets the player and marks the new row as loading.
            prepareCurrentPodcast()
        }
    }

    /**
     * Opens a fixed link for the show; it does not depend on the current podcast.
     */
    private fun openShowLink() {

        AppUtils.openUrl(
            currentActivity(),

            "https://open.spotify.com/show/exampleShow"
        )
    }

    /**
     * Cycles 1 to 1.25 to 1.5 to 2 to 0.75 and back to 1. Any value outside the cycle stays as it
     * is.
     */
    private fun cycleSpeed() {

        playbackSpeed =
            when (playbackSpeed) {

                1.0f -> 1.25f

                1.25f -> 1.5f

                1.5f -> 2.0f

                2.0f -> 0.75f

                0.75f -> 1.0f

                else -> playbackSpeed
            }

        // 1.0 and 2.0 drop the decimal through toInt(), giving 1x and 2x. The other speeds print
        // as floats: 1.25x, 1.5x and 0.75x.
        val speedText =

            if (
                playbackSpeed == 1.0f ||
                playbackSpeed == 2.0f
            ) {

                "${playbackSpeed.toInt()}x"

            } else {

                "${playbackSpeed}x"
            }

        // The label changes even when the player is paused.
        binding.tvSpeed.text =
            speedText

        // Takes effect at once only while the player plays; otherwise startPlayback applies the
        // new speed on the next start.
        applyPlaybackSpeed()
    }

    /**
     * Changes only a playing player, so a paused player keeps its old speed until startPlayback
     * compares the two speeds and calls this again.
     */
    fun applyPlaybackSpeed() {

        if (
            player.isPlaying
        ) {

            // The current params are read, given the new speed and written back, so the player's
            // other playback settings are carried over.
            player.playbackParams =

                player
                    .playbackParams
                    .setSpeed(
                        playbackSpeed
                    )
        }
    }

    /**
     * Clears the pending ticks, then releases the player inside a try so that a failure there
     * still lets super.onDestroy() run.
     */
    override fun onDestroy() {

        // A progress tick still pending would query the released player.
        handler.removeCallbacksAndMessages(null)

        try {
            // Frees the player's resources; the player is not used again after this.
            player.release()
        } catch (
            e: Exception
        ) {
            e.printStackTrace()
        }

        // Called last, after the player has been dealt with.
        super.onDestroy()
    }

    /**
     * Pauses each time the activity leaves the foreground. Before any podcast is chosen, podcast
     * is uninitialized and pausePlayback throws; the catch absorbs that along with any exception
     * from pause().
     */
    override fun onPause() {

        super.onPause()

        try {
            // Also sets the row to 0 and the button to play.
            pausePlayback()
        } catch (
            e: Exception
        ) {
            e.printStackTrace()
        }
    }

    /**
     * Runs once per prepareAsync, on the main looper. It sets the speed, then the duration, then
     * starts, so the stream plays at playbackSpeed from the first frame.
     */
    private fun onPrepared(
        mediaPlayer: MediaPlayer
    ) {

        // A new PlaybackParams carries only the chosen speed into the new stream.
        mediaPlayer.playbackParams =

            PlaybackParams()
                .setSpeed(
                    playbackSpeed
                )

        // Must run before startPlayback so that the slider's maximum is in place before the first
        // tick sets a value.
        setDurationLabel(
            mediaPlayer.duration
        )

        // Set before startPlayback, so that a later tap on this row takes the resume path instead
        // of loading again.
        isPrepared = true
        // Shows the bar, sets the row to 1 and begins the progress ticks.
        startPlayback()
    }

    /**
     * Resets only the slider and the elapsed label; the row and button go back to play on the next
     * tick, which finds the player stopped. isPrepared stays true, so a tap on the same row calls
     * start(), and MediaPlayer plays a completed stream again from the beginning.
     */
    private fun onPlaybackCompleted(
        mediaPlayer: MediaPlayer
    ) {
        // Assigned from code, so the slider listener's fromUser check keeps this from seeking.
        binding.slider.value = 0f
        // Matches what formatTime gives for 0 ms below one hour.
        binding.tvStart.text = "00:00"
    }

}
