/*
 * Builds the main TV screen: a toolbar with logo, site name and a live clock, above a QR area fed
 * by polling. MainScreen creates one LoginViewModel, reads the stored location, duty-post and
 * device code, and starts its polling. FetchQRData collects the view model's qrData state and
 * passes a QrResponse to ShowQrPages, falling back to the last successful response while loading
 * or after an error. ShowQrPages turns that response into InstructionPage items, with the location
 * QR first and then one page per tenant. SliderScreen shows either one large QR or a fixed first
 * page beside an auto-scrolling pager, with six visitor instruction steps underneath; QrImage
 * loads each QR through Coil.
 */
package com.cyravel.androidtv.ui.screens

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.cyravel.androidtv.R
import com.cyravel.androidtv.analytics.AnalyticsDirect
import com.cyravel.androidtv.analytics.NavigationTracker
import com.cyravel.androidtv.ui.model.LoginViewModel
import com.cyravel.androidtv.ui.network.LoginRepository
import com.cyravel.androidtv.ui.network.RetrofitClient
import com.cyravel.androidtv.ui.network.UiState
import com.cyravel.androidtv.ui.responsedata.QrResponse
import com.cyravel.androidtv.ui.theme.headingText
import com.cyravel.androidtv.ui.theme.textColor
import com.cyravel.androidtv.ui.theme.toolBarColor
import com.cyravel.androidtv.ui.theme.toolBarText
import com.cyravel.androidtv.utils.PreferenceKey
import com.cyravel.androidtv.utils.PreferenceProvider
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * Root of the screen. It owns the view model that every child below reads, so the toolbar's logout
 * and the QR area share one polling state.
 */
@Composable
fun MainScreen(navController: NavHostController)
{
    // remember keeps the same view model and repository across recompositions, so polling state is
    // not rebuilt when the screen redraws. A new instance is made only when MainScreen enters the
    // composition again.
    val loginViewModel: LoginViewModel = remember { LoginViewModel(LoginRepository(RetrofitClient.apiService)) }
    val context = LocalContext.current
    NavigationTracker.trackScreenOpen(context,"MainScreen")

    // Compose replaces Float.POSITIVE_INFINITY in gradient offsets with the drawn width or height.
    // The gradient therefore runs from the bottom-left corner (light blue) to the top-right corner
    // (near white) of the full screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFD4EEFA),
                        Color(0xFFFDFDFE)
                    ),
                    start = Offset(0f, Float.POSITIVE_INFINITY),
                    end = Offset(Float.POSITIVE_INFINITY, 0f)
                )
            ),
        contentAlignment = Alignment.TopStart
    )
    {
        Column( verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        )
        {
            // The toolbar comes first, then a 2dp gap, then the QR content, which takes the
            // remaining height.
            MainToolBar(loginViewModel,navController,context)
            Spacer(modifier = Modifier.height(2.dp))
            FetchQRData(loginViewModel)
        }
    }
    // The stored device code is also used as the analytics user id.
    AnalyticsDirect.setUserIdOnSdk(context, PreferenceProvider(context).getStringValue(PreferenceKey.DEVICE_CODE))
    // LaunchedEffect(Unit) runs once each time MainScreen enters the composition. All three
    // preferences must already be stored: a null makes the !! throw a NullPointerException inside
    // this effect. The logo's long-press logout clears them, so this screen relies on them being
    // stored again before it is reopened.
    LaunchedEffect(Unit) {
        val locationID = PreferenceProvider(context).getStringValue(PreferenceKey.DEVICE_LOCATION_ID)!!
        val dutyPostID = PreferenceProvider(context).getStringValue(PreferenceKey.DEVICE_DUTY_POST_ID)!!
        val deviceCode = PreferenceProvider(context).getStringValue(PreferenceKey.DEVICE_CODE)!!

        // Polling results come back through loginViewModel.qrData and lastSuccess, which
        // FetchQRData reads.
        loginViewModel.startPolling(locationID, dutyPostID, deviceCode,context)
    }

}







/**
 * Top bar with the logo on the left, fixed site text in the centre and a clock on the right. The
 * logo's long press is the only logout path shown here.
 */
@Composable
fun MainToolBar(loginViewModel: LoginViewModel,navController: NavHostController, context: Context) {
    // The state starts with the time of first composition, so the clock shows a value before the
    // loop below first ticks.
    val currentTime = remember { mutableStateOf(LocalDateTime.now()) }

    // Update time every second
    LaunchedEffect(Unit) {
        // The delay comes before each update, so the first change happens one second after entry.
        // The loop ends only when the effect's coroutine is cancelled as MainToolBar leaves the
        // composition.
        while (true) {
            delay(1000L)
            currentTime.value = LocalDateTime.now()
        }
    }

    // Gives a two-digit day, an abbreviated month name, a four-digit year and 24-hour time with
    // seconds. Because the formatter is built on each recomposition, the text changes each second.
    val formatter = DateTimeFormatter.ofPattern("dd MMM, yyyy HH:mm:ss")
    val formattedTime = currentTime.value.format(formatter)

    // A zero corner radius gives a square-edged bar; the elevation draws a shadow under it against
    // the gradient background.
    androidx.compose.material3.Surface(
        shape = RoundedCornerShape(0.dp),
        color = toolBarColor,
        tonalElevation = 10.dp,
        shadowElevation =10.dp
    ) {
        // SpaceBetween pushes the logo to the left edge and the clock to the right edge, leaving
        // the text column between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // On long press, the view model logs out first, then every stored preference is
            // cleared, including the IDs MainScreen reads with !!. Only then does the app navigate
            // to the login route.
            Icon(
                painter = painterResource(id = R.drawable.reliable_logo),
                contentDescription = "Logo",
                modifier = Modifier
                    .size(32.dp)
                    .combinedClickable(
                        onLongClick = {
                            // Long press logs out and returns to the login screen
                            loginViewModel.logout()
                            PreferenceProvider(context).clear()
                            navController.navigate("login") {
                                // popUpTo(0) with inclusive = true pops every back-stack entry
                                // before login is pushed, so Back from the login screen cannot
                                // reopen this screen.
                                popUpTo(0) { inclusive = true }
                            }
                        },
                        onClick = {
                        }
                    ),
                tint = Color.Unspecified
            )


            // Center Texts
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {




                // The name and address are fixed text. The address is held to one line with an
                // ellipsis, so a long address cannot wrap and grow the bar.
                Text(
                    text = "Example Business Centre",
                    color = toolBarText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = "Block A, 1 Example Road, Sample City 000000",
                    color = toolBarText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // Date and Time
            Text(
                text = formattedTime,
                color = toolBarText,
                fontSize = 14.sp
            )
        }
    }

}


/**
 * Lays out the pages built by ShowQrPages, where pages[0] holds the location QR whenever one
 * exists. The layout depends only on how many pages there are.
 */
@Composable
fun SliderScreen(pages: List<InstructionPage>, isInterviewAvailable: Boolean)
{
    // With no location QR and no tenants there is no page to show.
    if (pages.isEmpty()) return
    // With exactly one page there is no pager. The single QR takes 65% of the height and the
    // instruction steps take the other 35%.
    if (pages.size == 1) {


        Column(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Top part (QR and optional text)
            Box(
                modifier = Modifier
                    .weight(0.65f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // SliderPageTop2 sizes its QR from the available height rather than the width, so
                // the one QR fills the tall top box.
                SliderPageTop2(page = pages[0])
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Instruction steps below the QR
            InstructionRow(
                steps = listOf(
                    InstructionStep(
                        iconRes = R.drawable.ic_qr_code,
                        title = "Scan the QR Code",
                        subtitle = "- Use your mobile camera or QR app\n- Point it at the QR code on this screen."
                    ),
                    InstructionStep(
                        iconRes = R.drawable.ic_contractor,
                        title = "Select the Company",
                        subtitle = "- Choose the company you want to meet."
                    ),
                    InstructionStep(
                        iconRes = R.drawable.ic_form,
                        title = "Fill Your Details",
                        subtitle = "- Enter your name, mobile number, and email.\n- Enter your document ID number."
                    ),
                    InstructionStep(
                        iconRes = R.drawable.ic_submission,
                        title = "Submit Your Meeting Request",
                        subtitle = "- Tap submit and wait for approval"
                    ),
                    InstructionStep(
                        iconRes = R.drawable.ic_approve,
                        title = "Wait for Approval",
                        subtitle = "- Your request will be sent to the company.\n- Wait for confirmation via SMS/Email."
                    ),
                    InstructionStep(
                        iconRes = R.drawable.ic_identity_card,
                        title = "Show Documents at Reception",
                        subtitle = "- Bring physical copies for verification"
                    )
                ),
                modifier = Modifier
                    .weight(0.35f)
                    .fillMaxWidth()
                    .padding(1.dp)
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color(0xFFD4EEFA),
                                Color(0xFFD4EEFA)
                            )
                        ),
                        shape = RoundedCornerShape(1.dp)
                    )
                    .padding(1.dp)
            )
        }
    }
    else
    {

        // The pager counts every page, including pages[0], but it opens on page 1 because pages[0]
        // is already shown fixed on the left.
        val pagerState = rememberPagerState(initialPage = 1, pageCount = { pages.size })

        // Auto-scroll logic, skipping the first page
        LaunchedEffect(pagerState) {
            // The first page turn waits ten seconds, and each later turn waits ten seconds after
            // the previous animation ends.
            delay(10000)
            while (true) {
                // Wrap-around skips page 0. With 4 pages the pager moves 1 → 2 → 3, and then 3 + 1
                // = 4 >= 4 sends it back to 1. With 2 pages the target is always 1, so the pager
                // stays put.
                val nextPage = if (pagerState.currentPage + 1 >= pages.size) 1 else pagerState.currentPage + 1
                // animateScrollToPage suspends until the scroll finishes. Cancelling the effect
                // when the pager leaves the composition stops the loop.
                pagerState.animateScrollToPage(nextPage)
                delay(10000)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 1.dp, end = 1.dp, top = 8.dp, bottom = 1.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // 🔹 TOP ROW with two columns (0.65f)
            Row(
                modifier = Modifier
                    .weight(0.65f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // The left half always shows pages[0]. With a location QR present, that QR stays
                // visible while tenant QRs rotate on the right.
                Box(
                    modifier = Modifier
                        .weight(0.5f)
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    SliderPageTop(page = pages[0])
                }
                Spacer(modifier = Modifier.width(16.dp))
                // The pager fills the right half, and each pager index maps directly to the same
                // index in pages.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .weight(0.5f)
                ) { page ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        SliderPageTop(page = pages[page])
                    }
                }
            }
            // The steps below match the single-page branch. Both gradient stops are the same
            // colour, so the band is a flat fill with 1dp corners.
            Spacer(modifier = Modifier.height(8.dp))


                // 🔹 BOTTOM ROW (0.35f) for instructions
                InstructionRow(
                    steps = listOf(
                        InstructionStep(
                            iconRes = R.drawable.ic_qr_code,
                            title = "Scan the QR Code",
                            subtitle = "- Use your mobile camera or QR app\n- Point it at the QR code on this screen."
                        ),
                        InstructionStep(
                            iconRes = R.drawable.ic_contractor,
                            title = "Select the Company",
                            subtitle = "- Choose the company you want to meet."
                        ),
                        InstructionStep(
                            iconRes = R.drawable.ic_form,
                            title = "Fill Your Details",
                            subtitle = "- Enter your name, mobile number, and email.\n- Enter your document ID number."
                        ),
                        InstructionStep(
                            iconRes = R.drawable.ic_submission,
                            title = "Submit Your Meeting Request",
                            subtitle = "- Tap submit and wait for approval"
                        ),
                        InstructionStep(
                            iconRes = R.drawable.ic_approve,
                            title = "Wait for Approval",
                            subtitle = "- Your request will be sent to the company.\n- Wait for confirmation via SMS/Email."
                        ),
                        InstructionStep(
                            iconRes = R.drawable.ic_identity_card,
                            title = "Show Documents at Reception",
                            subtitle = "- Bring physical copies for verification"
                        )
                    ),
                    modifier = Modifier
                        .weight(0.35f)
                        .fillMaxWidth()
                        .padding(1.dp)
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color(0xFFD4EEFA),
                                    Color(0xFFD4EEFA)
                                )
                            ),
                            shape = RoundedCornerShape(1.dp)
                        )
                        .padding(1.dp)
                )



        }
    }



}



/**
 * One page of the two-column layout: a heading, an optional sheet name, then a square QR card half
 * the column wide.
 */
@Composable
fun SliderPageTop(page: InstructionPage) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(1.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {


        Text(
            text = page.headingText,
            modifier = Modifier.height(25.dp)
                .fillMaxWidth()
                .padding(bottom = 5.dp),
            color = Color(0xFF070272),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )


        // A null sheetName becomes an empty string, but the row keeps its fixed 25dp height, so
        // the QR card sits at the same height on every page.
        Text(
            text = page.sheetName ?: "",
            modifier = Modifier.height(25.dp)
                .fillMaxWidth()
                .padding(bottom = 5.dp),
            color = Color(0xFF070272),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Wrap QR in a rounded rectangle - 50% screen
        androidx.compose.material3.Surface(
            modifier = Modifier
                .fillMaxWidth(0.5f) // 50% width
                .aspectRatio(1f)   // square container
                .shadow(10.dp, RoundedCornerShape(24.dp)),
            shape = RoundedCornerShape(24.dp),
            color = Color.White
        ) {
            // The soft white-to-blue gradient and 20dp inset keep the QR away from the card's
            // rounded corners.
            Box(
                modifier = Modifier
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFFF8FAFF),
                                Color(0xFFE3F2FD)
                            )
                        )
                    )
                    .padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                // page.imageRes holds the QR URL text set in ShowQrPages, and it is passed to
                // QrImage as image data.
                QrImage(
                    url = page.imageRes,
                    placeholderRes = R.drawable.ic_qr_code
                )
            }
        }
    }
}







/**
 * Shows the instruction steps side by side in equal-width columns. The caller's modifier comes
 * first, so its weight and background wrap this row's own padding.
 */
@Composable
fun InstructionRow(steps: List<InstructionStep>, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Each column gets weight 1f, so the six steps passed by SliderScreen each take a sixth of
        // the row's width.
        steps.forEach { step ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // === Fixed height box for image or empty space ===
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon sits in a fixed 60dp box and the title has a fixed 40dp height, so
                    // every subtitle starts at the same height whatever the title length.
                    NeumorphicIcon(
                        iconRes = step.iconRes,
                        modifier = Modifier.size(48.dp)
                    )
                }

                Spacer(modifier = Modifier.height(6.dp))

                // === Fixed height for title ===
                Text(
                    text = step.title,
                    color = headingText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .height(40.dp) // Adjust to fit longest 2-line title
                )

                // The subtitle has no fixed height, and the "\n" breaks inside the step text
                // become separate lines.
                Text(
                    text = step.subtitle,
                    color = textColor,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}



/**
 * Draws a drawable inside a white, rounded, shadowed tile, tinted with the theme's heading colour.
 */
@Composable
fun NeumorphicIcon(
    @DrawableRes iconRes: Int,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    )
    {
        Box(
            modifier = Modifier
                .size(56.dp)
                .shadow(4.dp, RoundedCornerShape(6.dp))
                .background(Color.White, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // ColorFilter.tint recolours every non-transparent pixel of the drawable to
            // headingText, so multicoloured icons come out in one colour.
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = "title",
                modifier = Modifier.size(40.dp),
                colorFilter = ColorFilter.tint(headingText)
            )
        }
    }
}



/**
 * Loads a QR image from a URL string, showing the given drawable until the load succeeds.
 */
@Composable
fun QrImage(
    url: String,
    modifier: Modifier = Modifier,
    @DrawableRes placeholderRes: Int = R.drawable.ic_qr_code
) {
    val context = LocalContext.current

    // Memory and disk caching are both enabled, so when polling returns the same URL again, Coil
    // can serve the image without another download.
    val request = ImageRequest.Builder(context)
        .data(url)
        .crossfade(true)
        .diskCachePolicy(CachePolicy.ENABLED)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .build()

    // The placeholder and the error painter are the same drawable, so the generic QR icon shows
    // both while loading and after any failed load. ContentScale.Fit keeps the whole QR visible.
    AsyncImage(
        model = request,
        contentDescription = "QR Code",
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(16.dp)), // optional rounded corners
        placeholder = painterResource(id = placeholderRes),
        error = painterResource(id = placeholderRes),
        contentScale = ContentScale.Fit
    )
}


/**
 * Chooses what the QR area shows from the view model's state. A previously successful response
 * takes priority over loading text or error text.
 */
@Composable
fun FetchQRData(loginViewModel: LoginViewModel) {
    val qrDataState by loginViewModel.qrData.collectAsState()
    // lastSuccess is read directly from the view model on each recomposition, and the qrData
    // collection above is what triggers those recompositions.
    val lastSuccess = loginViewModel.lastSuccess

    when (val state = qrDataState) {
        is UiState.Loading -> {
            // The loading text appears only before any success. Later reloads keep showing the
            // previous pages, so the screen does not go blank.
            if (lastSuccess == null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Loading...")
                }
            } else {
                ShowQrPages(lastSuccess)
            }
            }

        is UiState.Error -> {
            // An error shows in red only when no response has ever succeeded; otherwise the last
            // good pages stay on screen.
            if (lastSuccess != null) {
                ShowQrPages(lastSuccess)
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = state.message,
                        color = Color.Red
                    )
                }
            }
        }
        is UiState.Success  -> {


            // A fresh success always replaces whatever was shown before, even if its error_code
            // leads to the message branch in ShowQrPages.
            ShowQrPages(state.data)


        }
    }
}


/**
 * Turns a QrResponse into pages, or into an error message when the response's error_code is not
 * 105.
 */
@Composable
private fun ShowQrPages(response: QrResponse) {

    // Only error_code 105 builds pages; every other code goes to the message branch at the end.
    if (response.error_code==105) {
    val pages = mutableListOf<InstructionPage>()
        var isInterviewAvailable = false
        // The flag is true only for a non-blank location code longer than 10 characters: 11
        // characters gives true, 10 gives false. For null, isNullOrBlank is true and && stops
        // before the !! is reached.
        if (!response.data?.location_qrcodes.isNullOrBlank() && response.data?.location_qrcodes?.length!!>10) {
            isInterviewAvailable=true
        }
        // The location QR is added first and only when non-blank, so it becomes pages[0], the page
        // SliderScreen pins or shows alone.
        response.data?.location_qrcodes?.takeIf { it.isNotBlank() }?.let { locationQrCodes ->
            pages.add(
                InstructionPage(
                    imageRes = locationQrCodes,
                    headingText = "Scan the QR to Register Your Visit"
                )
            )
        }
            // Each tenant adds one page in list order, and a null tenant list adds none. A missing
            // form_link becomes "NA", which still goes to QrImage as image data. The heading uses
            // the short code when it is non-blank and the tenant name otherwise.
            response.data?.tenant_qrcodes?.forEach { tenant ->

                pages.add(
                    InstructionPage(
                        imageRes = tenant.form_link ?: "NA",
                        headingText = if (!tenant.tenant_short_code.isNullOrBlank())
                            "Walk-In Interview Registration - ${tenant.tenant_short_code}"
                        else
                            "Walk-In Interview Registration - ${tenant.tenant_name}",
                        sheetName = tenant.sheet_name
                    )
                )
            }

        // pages can be empty when there is no location QR and no tenants; SliderScreen then
        // returns without drawing anything.
        SliderScreen(pages,isInterviewAvailable)

            } else {
            // Common error handling
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                    // The message is shown together with response_code, not error_code, on a new
                    // line.
                    Text(
                        text = response.message + "\nError Code :"+ response.response_code,
                        color = Color.Red
                        )

            }
            }
        }





/**
 * Single-page version of SliderPageTop with more padding and larger text. fillMaxHeight together
 * with aspectRatio(1f) makes the QR card a square as tall as the space left under the two 25dp
 * text rows.
 */
@Composable
fun SliderPageTop2(page: InstructionPage) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {


        Text(
            text = page.headingText,
            modifier = Modifier.height(25.dp)
                .fillMaxWidth()
                .padding(bottom = 5.dp),
            color = Color(0xFF070272),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Text(
            text = page.sheetName ?: "",
            modifier = Modifier.height(25.dp)
                .fillMaxWidth()
                .padding(bottom = 5.dp),
            color = Color(0xFF070272),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // Wrap QR in a rounded rectangle filling the available height
        androidx.compose.material3.Surface(
            modifier = Modifier
                .fillMaxHeight(1f)
                .aspectRatio(1f)   // square container
                .shadow(10.dp, RoundedCornerShape(24.dp)),
            shape = RoundedCornerShape(24.dp),
            color = Color.White
        ) {
            // Uses the same gradient and 20dp inset as SliderPageTop, so both layouts frame the QR
            // the same way.
            Box(
                modifier = Modifier
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFFF8FAFF),
                                Color(0xFFE3F2FD)
                            )
                        )
                    )
                    .padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                // The card's size comes from height here, so QrImage's fillMaxSize fills a square
                // set by the 65% top box in SliderScreen.
                QrImage(
                    url = page.imageRes,
                    placeholderRes = R.drawable.ic_qr_code
                )
            }
        }
    }
}
